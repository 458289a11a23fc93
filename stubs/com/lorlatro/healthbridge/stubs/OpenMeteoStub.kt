/*
 * Stands in for Open-Meteo's public services, which these machines cannot reach: a local HTTPS
 * server on 127.0.0.1:443 answering the geocoding search (geocoding-api.open-meteo.com/v1/search),
 * the forecast (api.open-meteo.com/v1/forecast) and the air quality with pollen
 * (air-quality-api.open-meteo.com/v1/air-quality) in Open-Meteo's JSON shape, for the variables
 * the query asks for. The city search reads a small table of places; the weather and the pollen
 * are computed from the coordinates, the day and the hour (a rough climate: colder towards the
 * poles and in winter, a day/night cycle, a pollen season per plant, pollen only over Europe as
 * CAMS covers it), never a fixed answer. The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/open-meteo.hosts (pom.xml, surefire argLine), which maps the three
 * host names to 127.0.0.1. start() makes a self-signed certificate for those names with the JDK's
 * keytool, serves with it and installs it as HttpsURLConnection's only trusted certificate.
 * One server per JVM (the state sits in system properties, shared by Robolectric's sandboxes);
 * `down = true` makes every answer a 503, as an outage would. Tests using it run with
 * @ConscryptMode(OFF): the JDK's TLS fails to start while Robolectric's Conscrypt is installed.
 */
package com.lorlatro.healthbridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

object OpenMeteoStub {
    private const val STORE = "healthbridge.openmeteo.store"
    private const val OUTAGE = "healthbridge.openmeteo.down"
    private val password = "open-meteo-stub".toCharArray()
    // localhost too, for AccountServiceStub, which serves with the same certificate.
    private val hosts = listOf("api.open-meteo.com", "geocoding-api.open-meteo.com", "air-quality-api.open-meteo.com", "localhost")

    var down: Boolean
        get() = System.getProperty(OUTAGE) == "true"
        set(value) { System.setProperty(OUTAGE, value.toString()) }

    /** Starts the server once per JVM, trusts its certificate for HttpsURLConnection and gives its TLS. */
    fun start(): SSLContext = synchronized(System.getProperties()) {
        // The JDK's TLS cannot start beside Robolectric's Conscrypt provider.
        check(java.security.Security.getProvider("Conscrypt") == null) { "OpenMeteoStub needs @ConscryptMode(OFF)" }
        down = false
        val file = System.getProperty(STORE)?.let(::File) ?: File(Files.createTempDirectory("open-meteo").toFile(), "stub.p12").also {
            it.parentFile.deleteOnExit()
            it.deleteOnExit()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "open-meteo", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=open-meteo.com", "-ext", "SAN=" + hosts.joinToString(",") { h -> "dns:$h" }, "-validity", "30",
                "-storetype", "PKCS12", "-keystore", it.path, "-storepass", String(password), "-keypass", String(password))
                .redirectErrorStream(true).start().also { p -> p.inputStream.readAllBytes() }.waitFor()
            check(made == 0) { "keytool failed" }
            HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(context(it))
                createContext("/") { exchange -> answer(exchange) }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "open-meteo-stub").apply { isDaemon = true } }
                start()
            }
            System.setProperty(STORE, it.path)
        }
        context(file).also { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
    }

    private fun context(file: File): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(store) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    private class Refused(val status: Int, reason: String) : Exception(reason)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            if (down) throw Refused(503, "Service unavailable")
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            200 to when (exchange.requestHeaders.getFirst("Host")?.substringBefore(':') + exchange.requestURI.path) {
                "geocoding-api.open-meteo.com/v1/search" -> search(query)
                "api.open-meteo.com/v1/forecast" -> forecast(query)
                "air-quality-api.open-meteo.com/v1/air-quality" -> airQuality(query)
                else -> throw Refused(404, "Not found")
            }
        } catch (e: Refused) {
            e.status to JSONObject().put("error", true).put("reason", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Place(val ru: String, val en: String, val lat: Double, val lon: Double, val country: String,
                        val code: String, val admin1: String, val zone: String, val population: Int)

    /**
     * The public geocoding service searches a worldwide place database. This stub knows only these
     * fourteen places, so any other name gives no results.
     */
    private val places = listOf(
        Place("Москва", "Moscow", 55.75222, 37.61556, "Россия", "RU", "Москва", "Europe/Moscow", 10381222),
        Place("Санкт-Петербург", "Saint Petersburg", 59.93863, 30.31413, "Россия", "RU", "Санкт-Петербург", "Europe/Moscow", 5351935),
        Place("Казань", "Kazan", 55.78874, 49.12214, "Россия", "RU", "Татарстан", "Europe/Moscow", 1104738),
        Place("Калининград", "Kaliningrad", 54.70649, 20.51095, "Россия", "RU", "Калининградская область", "Europe/Kaliningrad", 434954),
        Place("Новосибирск", "Novosibirsk", 55.0415, 82.9346, "Россия", "RU", "Новосибирская область", "Asia/Novosibirsk", 1419007),
        Place("Екатеринбург", "Yekaterinburg", 56.8519, 60.6122, "Россия", "RU", "Свердловская область", "Asia/Yekaterinburg", 1349772),
        Place("Сочи", "Sochi", 43.60281, 39.73415, "Россия", "RU", "Краснодарский край", "Europe/Moscow", 343334),
        Place("Владивосток", "Vladivostok", 43.10562, 131.87353, "Россия", "RU", "Приморский край", "Asia/Vladivostok", 604901),
        Place("Минск", "Minsk", 53.9, 27.56667, "Беларусь", "BY", "Минск", "Europe/Minsk", 1742124),
        Place("Алматы", "Almaty", 43.25667, 76.92861, "Казахстан", "KZ", "Алматы", "Asia/Almaty", 2000900),
        Place("Берлин", "Berlin", 52.52437, 13.41053, "Германия", "DE", "Берлин", "Europe/Berlin", 3426354),
        Place("Париж", "Paris", 48.85341, 2.3488, "Франция", "FR", "Иль-де-Франс", "Europe/Paris", 2138551),
        Place("Лондон", "London", 51.50853, -0.12574, "Великобритания", "GB", "Англия", "Europe/London", 8961989),
        Place("Нью-Йорк", "New York", 40.71427, -74.00597, "США", "US", "Нью-Йорк", "America/New_York", 8804190),
    )

    /** Places whose Russian or English name starts with the query, most populous first. */
    private fun search(q: Map<String, String>): JSONObject {
        val name = q["name"]?.trim().orEmpty().lowercase()
        val count = q["count"]?.toIntOrNull() ?: 10
        if (count !in 1..100) throw Refused(400, "Parameter count must be between 1 and 100.")
        val ru = q["language"] == "ru"
        val found = places.filter { name.length >= 2 && (it.ru.lowercase().startsWith(name) || it.en.lowercase().startsWith(name)) }
            .sortedByDescending { it.population }.take(count)
        val result = JSONObject().put("generationtime_ms", 0.4)
        if (found.isNotEmpty()) result.put("results", JSONArray(found.map {
            JSONObject().put("id", 100000 + places.indexOf(it)).put("name", if (ru) it.ru else it.en)
                .put("latitude", it.lat).put("longitude", it.lon).put("feature_code", "PPLA")
                .put("country_code", it.code).put("timezone", it.zone).put("population", it.population)
                .put("country", it.country).put("admin1", it.admin1)
        }))
        return result
    }

    private fun coordinate(q: Map<String, String>, key: String, limit: Double): Double {
        val value = q[key]?.toDoubleOrNull() ?: throw Refused(400, "Parameter '$key' is required.")
        if (abs(value) > limit) throw Refused(400, "${key.replaceFirstChar(Char::uppercase)} must be in range of -$limit to $limit°. Given: $value.")
        return value
    }

    private fun variables(q: Map<String, String>, key: String, known: Set<String>) =
        q[key]?.split(',')?.filter(String::isNotBlank).orEmpty().onEach {
            if (it !in known) throw Refused(400, "Cannot initialize WeatherVariable from invalid String value $it for key $key")
        }

    /**
     * For "auto", the public service uses the place's own time zone. This stub uses a whole-hour
     * offset from the longitude with no daylight saving: Moscow's 37.62 / 15 = 2.508 rounds to
     * UTC+3.
     */
    private fun zone(q: Map<String, String>, lon: Double): ZoneId = when (val name = q["timezone"]) {
        null, "", "GMT", "UTC" -> ZoneOffset.UTC
        "auto" -> ZoneOffset.ofHours((lon / 15).roundToInt())
        else -> runCatching { ZoneId.of(name) }.getOrElse { throw Refused(400, "Invalid timezone") }
    }

    private fun days(q: Map<String, String>, default: Int) = (q["forecast_days"]?.toIntOrNull() ?: default)
        .also { if (it !in 1..16) throw Refused(400, "Forecast days is invalid. Allowed range 0 to 16.") }

    /** A repeatable number in [0, 1) for a place, a day and a salt. */
    private fun noise(lat: Double, lon: Double, day: LocalDate, salt: Int): Double {
        var h = (lat * 100).roundToInt() * 73856093L xor (lon * 100).roundToInt() * 19349663L xor day.toEpochDay() * 83492791L xor salt * 2654435761L
        h = (h xor (h ushr 29)) * -0x40a7b892e31b1a47L
        return ((h ushr 11) and 0xFFFFF).toDouble() / 0x100000
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

    /** The day's mean temperature: colder towards the poles and in the local winter. */
    private fun mean(lat: Double, lon: Double, day: LocalDate): Double {
        val season = -cos(2 * PI * (day.dayOfYear - 15) / 365.25) * 0.22 * lat
        return 28 - 0.42 * abs(lat) + season + (noise(lat, lon, day, 1) - 0.5) * 8
    }

    private val codes = intArrayOf(0, 0, 1, 2, 3, 3, 45, 51, 61, 63, 80, 95)

    private fun code(lat: Double, lon: Double, day: LocalDate): Int {
        val code = codes[(noise(lat, lon, day, 2) * codes.size).toInt()]
        return if (mean(lat, lon, day) < 0 && code in 51..82) 71 + (code % 3) * 2 else code
    }

    private fun wet(code: Int) = code in 51..99

    private fun forecast(q: Map<String, String>): JSONObject {
        val lat = coordinate(q, "latitude", 90.0)
        val lon = coordinate(q, "longitude", 180.0)
        val current = variables(q, "current", setOf("temperature_2m", "apparent_temperature", "weather_code", "wind_speed_10m", "is_day", "precipitation"))
        val daily = variables(q, "daily", setOf("temperature_2m_max", "temperature_2m_min", "precipitation_probability_max", "precipitation_sum", "weather_code"))
        val zone = zone(q, lon)
        val now = Instant.now().atZone(zone)
        val today = now.toLocalDate()
        val hour = now.hour + now.minute / 60.0
        val wind = 4 + noise(lat, lon, today, 3) * 22
        val temperature = mean(lat, lon, today) + 4 * sin(2 * PI * (hour - 9) / 24)
        // Day while the sun is above the horizon at the place's solar time.
        val declination = -23.44 * cos(2 * PI * (today.dayOfYear + 10) / 365.0) * PI / 180
        val cosH = (-tan(lat * PI / 180) * tan(declination)).coerceIn(-1.0, 1.0)
        val solar = (Instant.now().atZone(ZoneOffset.UTC).let { it.hour + it.minute / 60.0 } + lon / 15 + 24) % 24
        val isDay = abs(solar - 12) < acos(cosH) * 12 / PI
        val values = mapOf<String, (LocalDate) -> Any>(
            "temperature_2m" to { round1(temperature) },
            "apparent_temperature" to { round1(temperature - wind / 8) },
            "weather_code" to { d -> code(lat, lon, d) },
            "wind_speed_10m" to { round1(wind) },
            "is_day" to { if (isDay) 1 else 0 },
            "precipitation" to { d -> if (wet(code(lat, lon, d))) round1(noise(lat, lon, d, 4) * 2) else 0.0 },
            "temperature_2m_max" to { d -> round1(mean(lat, lon, d) + 4) },
            "temperature_2m_min" to { d -> round1(mean(lat, lon, d) - 4) },
            "precipitation_probability_max" to { d -> if (wet(code(lat, lon, d))) 60 + (noise(lat, lon, d, 5) * 40).toInt() else (noise(lat, lon, d, 5) * 25).toInt() },
            "precipitation_sum" to { d -> if (wet(code(lat, lon, d))) round1(0.5 + noise(lat, lon, d, 4) * 12) else 0.0 },
        )
        // Elevation is always 150 here, while the public forecast reports the terrain height at
        // the given coordinates.
        val result = JSONObject().put("latitude", lat).put("longitude", lon).put("generationtime_ms", 0.2)
            .put("utc_offset_seconds", now.offset.totalSeconds).put("timezone", zone.id).put("elevation", 150.0)
        if (current.isNotEmpty()) result.put("current", JSONObject().put("time", now.truncatedTo(ChronoUnit.MINUTES).toLocalDateTime().toString())
            .put("interval", 900).also { o -> current.forEach { o.put(it, values.getValue(it)(today)) } })
        if (daily.isNotEmpty()) {
            val dates = (0 until days(q, 7)).map { today.plusDays(it.toLong()) }
            result.put("daily", JSONObject().put("time", JSONArray(dates.map(LocalDate::toString)))
                .also { o -> daily.forEach { v -> o.put(v, JSONArray(dates.map { values.getValue(v)(it) })) } })
        }
        return result
    }

    /** Peak day of the year, spread in days and peak grains/m³ of each plant's season. */
    private val seasons = mapOf(
        "alder_pollen" to Triple(70, 20, 150.0), "birch_pollen" to Triple(120, 14, 800.0),
        "grass_pollen" to Triple(170, 30, 120.0), "mugwort_pollen" to Triple(215, 14, 60.0),
        "olive_pollen" to Triple(135, 15, 300.0), "ragweed_pollen" to Triple(245, 14, 100.0),
    )

    private fun airQuality(q: Map<String, String>): JSONObject {
        val lat = coordinate(q, "latitude", 90.0)
        val lon = coordinate(q, "longitude", 180.0)
        val hourly = variables(q, "hourly", seasons.keys)
        val zone = zone(q, lon)
        val start = Instant.now().atZone(zone).toLocalDate().atStartOfDay(zone)
        val hours = (0 until days(q, 5) * 24).map { start.plusHours(it.toLong()) }
        val covered = lat in 30.0..72.0 && lon in -25.0..45.0
        val times = JSONArray(hours.map { if (q["timeformat"] == "unixtime") it.toEpochSecond() else it.toLocalDateTime().toString() })
        val result = JSONObject().put("latitude", lat).put("longitude", lon).put("generationtime_ms", 0.3)
            .put("utc_offset_seconds", start.offset.totalSeconds).put("timezone", zone.id)
        return result.put("hourly", JSONObject().put("time", times).also { o ->
            hourly.forEach { name ->
                val (peak, spread, top) = seasons.getValue(name)
                o.put(name, JSONArray(hours.map { at ->
                    if (!covered) JSONObject.NULL else {
                        val day = at.toLocalDate()
                        // Seasons come later to the north; olive grows only in the south.
                        val shift = day.dayOfYear - peak - (lat - 48) * 1.5
                        val solar = (at.withZoneSameInstant(ZoneOffset.UTC).hour + lon / 15 + 24) % 24
                        val daytime = 0.3 + 0.7 * exp(-((solar - 13) / 5).let { it * it })
                        val local = if (name == "olive_pollen" && lat > 46) 0.0 else top
                        round1(local * exp(-(shift / spread).let { it * it }) * daytime * (0.5 + noise(lat, lon, day, name.length)))
                    }
                }))
            }
        })
    }
}
