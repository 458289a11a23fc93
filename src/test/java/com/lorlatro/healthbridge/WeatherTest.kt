/*
 * The page's `weather` {name: "home-weather", body} through BetaWeather to the Open-Meteo
 * stand-in (stubs/OpenMeteoStub, reached through stubs/open-meteo.hosts): city search, the chosen
 * place stored by betaWeatherSave and read back by betaWeatherConfig, its forecast with pollen;
 * the cached answer when the service is down, else the error; the bounds the actions refuse.
 */
package com.lorlatro.healthbridge

import com.lorlatro.healthbridge.stubs.OpenMeteoStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs these tests, and Conscrypt must stay off because OpenMeteoStub.start stops with
 * an error while the Conscrypt provider is installed.
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
class WeatherTest {
    /**
     * start creates the HTTPS server only once per JVM, so calling it before every test only
     * clears the outage flag and trusts the stub's certificate again.
     */
    @Before fun service() { OpenMeteoStub.start() }
    /**
     * The outage flag is a JVM-wide system property, so a test that switched it on must not leave
     * it on for later tests or classes.
     */
    @After fun restore() { OpenMeteoStub.down = false }

    /**
     * The bridge replies with either "data" or "error". The endpoint name defaults to
     * "home-weather", since refusedRequestsAndLocations shows that the name "weather" is refused.
     */
    private fun weather(home: MobileHomeActivity, body: JSONObject, name: String = "home-weather") =
        TestHost.post(home, "weather", JSONObject().put("name", name).put("body", body))

    /**
     * A body with coordinates and no "action" key asks for a forecast rather than a city search.
     */
    private fun forecast(latitude: Double, longitude: Double) =
        JSONObject().put("latitude", latitude).put("longitude", longitude)

    @Test
    fun searchSaveAndForecastWithPollen() {
        val home = TestHost.home()
        // "Мос" has three letters, and the stub matches a lowercased prefix of the Russian or
        // English name. Only Москва in its table starts that way, so results[0] is Moscow.
        val found = weather(home, JSONObject().put("action", "search_city").put("query", "Мос"))
            .getJSONObject("data").getJSONArray("results").getJSONObject(0)
        assertEquals("Москва", found.getString("name"))
        // The save takes its p_ fields straight from the search hit. Because of this, config must
        // return the same place, timezone included.
        TestHost.post(home, "betaWeatherSave", JSONObject().put("p_latitude", found.getDouble("latitude"))
            .put("p_longitude", found.getDouble("longitude")).put("p_timezone", found.getString("timezone"))
            .put("p_name", found.getString("name")).put("p_country", found.getString("country")).put("p_admin1", found.getString("admin1")))
        val config = TestHost.post(home, "betaWeatherConfig").getJSONObject("data")
        assertTrue(config.getBoolean("configured"))
        val place = config.getJSONObject("location")
        assertEquals("Europe/Moscow", place.getString("timezone"))

        val data = weather(home, forecast(place.getDouble("latitude"), place.getDouble("longitude"))).getJSONObject("data")
        val current = data.getJSONObject("current")
        // Order matters here. The range 71..77 lies inside 51..82, so snow must be tested before
        // rain: code 73 gives "snow", not "rain". Code 0 with is_day 0 gives "clear_night". The
        // else branch lets only 3 and 45 reach "cloud".
        val icon = when (val code = current.getInt("weather_code")) {
            0 -> if (current.getInt("is_day") == 1) "sun" else "clear_night"
            1, 2 -> "partly_cloudy"
            in 95..99 -> "storm"
            in 71..77 -> "snow"
            in 51..82 -> "rain"
            else -> "cloud".also { assertTrue(code in setOf(3, 45)) }
        }
        assertEquals(icon, current.getString("icon_key"))
        val today = data.getJSONObject("today")
        // The stub gives the day's mean minus 4 as the minimum and the mean plus 4 as the maximum,
        // so the minimum is always strictly lower.
        assertTrue(today.getDouble("temperature_min") < today.getDouble("temperature_max"))
        assertTrue(today.getDouble("precipitation_probability_max") in 0.0..100.0)
        val pollen = data.getJSONObject("pollen")
        // Moscow's coordinates, 55.75 and 37.62, lie inside the box the stub gives pollen for
        // (latitude 30 to 72, longitude -25 to 45).
        assertTrue(pollen.getBoolean("available") && pollen.getBoolean("complete"))
        // The first six item codes must come in this order. The line fails if there are fewer than
        // six items.
        assertEquals(listOf("alder_pollen", "birch_pollen", "grass_pollen", "mugwort_pollen", "olive_pollen", "ragweed_pollen"),
            (0 until 6).map { pollen.getJSONArray("items").getJSONObject(it).getString("code") })
    }

    @Test
    fun noCoverageCachedAnswerAndError() {
        val home = TestHost.home()
        // New York lies outside the European pollen model: a forecast without pollen.
        val newYork = weather(home, forecast(40.71, -74.01)).getJSONObject("data")
        // Longitude -74.01 lies outside the stub's pollen box, so every pollen value comes back
        // null.
        assertFalse(newYork.getJSONObject("pollen").getBoolean("available"))
        assertEquals("no_coverage", newYork.getJSONObject("pollen").getString("reason"))
        OpenMeteoStub.down = true
        // The same request is answered from the cache; one never made gets the error.
        assertEquals(newYork.toString(), weather(home, forecast(40.71, -74.01)).getJSONObject("data").toString())
        // These coordinates were not asked for before in this test, so no cached answer exists for
        // them and the outage shows as an error.
        assertTrue(weather(home, forecast(55.75, 37.62)).has("error"))
        // A city search during the outage also ends in an error.
        assertTrue(weather(home, JSONObject().put("action", "search_city").put("query", "Москва")).has("error"))
    }

    @Test
    fun refusedRequestsAndLocations() {
        val home = TestHost.home()
        // The body is a valid Moscow forecast, so only the endpoint name causes the refusal.
        assertTrue(weather(home, forecast(55.75, 37.62), name = "weather").has("error"))
        // Latitude 90.5 is over the ±90 bound. The next line checks longitude 180.5 against ±180.
        assertTrue(weather(home, forecast(90.5, 37.62)).has("error"))
        assertTrue(weather(home, forecast(55.75, 180.5)).has("error"))
        // " М " trims to a single letter, which is refused. The next line refuses 121 letters.
        assertTrue(weather(home, JSONObject().put("action", "search_city").put("query", " М ")).has("error"))
        assertTrue(weather(home, JSONObject().put("action", "search_city").put("query", "М".repeat(121))).has("error"))

        fun save(lat: Double, lon: Double, zone: String, name: String) = TestHost.post(home, "betaWeatherSave",
            JSONObject().put("p_latitude", lat).put("p_longitude", lon).put("p_timezone", zone).put("p_name", name))
        assertTrue(save(90.5, 0.0, "UTC", "Север").has("error"))
        assertTrue(save(0.0, -180.5, "UTC", "Запад").has("error"))
        // A timezone that does not exist is refused, even though the coordinates and name are
        // valid.
        assertTrue(save(55.75, 37.62, "Europe/Atlantis", "Москва").has("error"))
        // The name is blank after trimming, and that alone refuses the save, since an empty zone
        // is accepted further down.
        assertTrue(save(55.75, 37.62, "", "   ").has("error"))
        assertTrue(save(55.75, 37.62, "", "М".repeat(121)).has("error"))
        // None of the refused saves stored a place.
        assertFalse(TestHost.post(home, "betaWeatherConfig").getJSONObject("data").getBoolean("configured"))
        // The bounds themselves pass; a blank zone is stored as UTC.
        val kept = save(-90.0, 180.0, "", " " + "М".repeat(120) + " ").getJSONObject("data").getJSONObject("location")
        assertEquals("UTC", kept.getString("timezone"))
        // The saved name had 122 characters with its spaces, and 120 were stored. So the name is
        // trimmed before the 120-letter limit is checked.
        assertEquals(120, kept.getString("name").length)
    }
}
