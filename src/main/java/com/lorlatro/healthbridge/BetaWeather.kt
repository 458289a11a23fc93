/*
 * Fetches Open-Meteo data and returns it as JSON: either a city search by name, or current weather
 * with today's daily values and pollen levels for a coordinate pair. For a forecast, fetch builds
 * the URL, sorts the weather code into an icon key, takes the first daily entry and adds a pollen
 * snapshot from a second request. Every request goes through get, which throws on any status other
 * than 200. Pollen failures become a "network" result, while forecast failures reach the caller.
 */
package com.lorlatro.healthbridge

import android.net.Uri
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal object BetaWeather {
    /**
     * The insertion order of this map sets the order of the snapshot items, and its size is the
     * item count that "complete" requires.
     */
    private val pollenNames = linkedMapOf(
        "alder_pollen" to "Ольха",
        "birch_pollen" to "Берёза",
        "grass_pollen" to "Злаки",
        "mugwort_pollen" to "Полынь",
        "olive_pollen" to "Олива",
        "ragweed_pollen" to "Амброзия"
    )

    /**
     * Expects unix-second times, which the pollen request asks for, so they compare directly with
     * now. Example: times [1000, 4600, 8200] and now 5000 give index 1, which is 400 s old and
     * therefore used.
     */
    internal fun pollenSnapshot(response: JSONObject, now: Long = System.currentTimeMillis() / 1000): JSONObject {
        val hourly = response.optJSONObject("hourly") ?: JSONObject()
        val times = hourly.optJSONArray("time") ?: JSONArray()
        // Latest hourly slot that is not in the future
        var index: Int? = null
        // Missing or non-numeric times read as Long.MAX_VALUE and are never chosen. Each
        // qualifying index overwrites the last, so the final one wins.
        for (current in 0 until times.length()) if (times.optLong(current, Long.MAX_VALUE) <= now) index = current
        val items = JSONArray()
        // The slot must be under two hours old. With no past slot, or a stale one, items stays
        // empty and reason becomes "no_coverage".
        if (index != null && now - times.getLong(index) < 7_200) {
            for ((code, label) in pollenNames) {
                val value = hourly.optJSONArray(code)?.opt(index)
                // Null, NaN, infinite and negative values are skipped, so a partial set gives
                // available true and complete false.
                if (value is Number && value.toDouble().isFinite() && value.toDouble() >= 0) {
                    items.put(JSONObject()
                        .put("code", code)
                        .put("name", label)
                        .put("value", value)
                        .put("unit", "grains/m³"))
                }
            }
        }
        return JSONObject()
            .put("available", items.length() > 0)
            .put("complete", items.length() == pollenNames.size)
            .put("items", items)
            .put("source", "CAMS / Open-Meteo")
            .put("reason", if (items.length() == 0) "no_coverage" else JSONObject.NULL)
    }

    /**
     * Any exception, including a URL or parse error, yields a reduced object that has no
     * "complete" or "source" key.
     */
    private fun pollen(latitude: Double, longitude: Double): JSONObject = try {
        val params = "alder_pollen,birch_pollen,grass_pollen,mugwort_pollen,olive_pollen,ragweed_pollen"
        val url = Uri.parse("https://air-quality-api.open-meteo.com/v1/air-quality").buildUpon()
            .appendQueryParameter("latitude", latitude.toString())
            .appendQueryParameter("longitude", longitude.toString())
            .appendQueryParameter("hourly", params)
            .appendQueryParameter("timeformat", "unixtime")
            .appendQueryParameter("forecast_days", "1")
            .build().toString()
        pollenSnapshot(get(url))
    } catch (_: Exception) {
        JSONObject().put("available", false).put("items", JSONArray()).put("reason", "network")
    }

    private fun get(url: String): JSONObject {
        // The cast fails for non-HTTPS URLs, and every caller here passes an https address.
        val connection = URL(url).openConnection() as HttpsURLConnection
        return try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // With redirects off, a 3xx status fails the check below.
            connection.instanceFollowRedirects = false
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on both success and failure, including when the status check throws.
            connection.disconnect()
        }
    }

    fun fetch(args: JSONObject): JSONObject {
        // A city search returns the raw geocoding response, with up to eight Russian-language
        // matches.
        if (args.optString("action") == "search_city") {
            val query = args.getString("query").trim()
            // A trimmed query outside 2 to 120 characters throws IllegalArgumentException before
            // any request is made.
            require(query.length in 2..120)
            val encoded = Uri.encode(query)
            return get("https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=8&language=ru&format=json")
        }
        val latitude = args.getDouble("latitude")
        val longitude = args.getDouble("longitude")
        // Out-of-range coordinates throw before any network call.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        val params = "temperature_2m_max,temperature_2m_min,precipitation_probability_max,precipitation_sum"
        val url = Uri.parse("https://api.open-meteo.com/v1/forecast").buildUpon()
            .appendQueryParameter("latitude", latitude.toString())
            .appendQueryParameter("longitude", longitude.toString())
            .appendQueryParameter("timezone", "auto")
            .appendQueryParameter("forecast_days", "1")
            .appendQueryParameter("current", "temperature_2m,apparent_temperature,weather_code,wind_speed_10m,is_day")
            .appendQueryParameter("daily", params).build().toString()
        val response = get(url)
        val current = response.getJSONObject("current")
        val code = current.getInt("weather_code")
        // Branch order matters: 0 is tested first and 95 or higher before the ranges. For example,
        // 3 or 45 falls to "cloud". If is_day is missing it reads as 0, which gives "clear_night".
        val key = when {
            code == 0 -> if (current.optInt("is_day") == 1) "sun" else "clear_night"
            code in 1..2 -> "partly_cloudy"
            code >= 95 -> "storm"
            code in 71..77 || code in 85..86 -> "snow"
            code in 51..67 || code in 80..82 -> "rain"
            else -> "cloud"
        }
        current.put("icon_key", key)
        val daily = response.getJSONObject("daily")
        val today = JSONObject()
        // forecast_days is 1, so index 0 is today. A missing array stores JSON null.
        listOf(
            "temperature_min" to "temperature_2m_min",
            "temperature_max" to "temperature_2m_max",
            "precipitation_probability_max" to "precipitation_probability_max",
            "precipitation_sum" to "precipitation_sum"
        ).forEach { (target, source) ->
            today.put(target, daily.optJSONArray(source)?.opt(0) ?: JSONObject.NULL)
        }
        // The pollen request runs after the forecast succeeds, and its failure does not fail
        // fetch.
        return JSONObject().put("current", current).put("today", today).put("pollen", pollen(latitude, longitude))
    }
}
