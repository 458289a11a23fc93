/*
 * Through the HomePhone bridge as the page calls it: open after sign-in, bootstrap/refreshDaily,
 * profileUpdate, rpc/cache, draw, manualWeight/weightHistory, progress, betaPrivacy/betaConsent (medical), and their rules. Page: the bridge helper the home tests share.
 */
package com.lorlatro.healthbridge

import android.widget.CheckBox
import com.lorlatro.healthbridge.Page.j
import com.lorlatro.healthbridge.TestHost.app
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Short name used across the home tests.
 */
internal typealias Home = MobileHomeActivity

internal object Page {
    /**
     * Error text the bridge returns for every refused action; tests compare it exactly.
     */
    const val REFUSED = "Действие недоступно в текущем профиле"
    /**
     * Request id counter; each send takes the next value, and reply finds its answer by that id.
     */
    private var n = 100_000

    /**
     * Null values become JSONObject.NULL, so the key is kept; org.json's put with null would
     * remove it.
     */
    fun j(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    /**
     * The page bridge registered on the WebView under "HomePhone", read back through Robolectric's
     * shadow.
     */
    fun bridge(home: Home) = shadowOf(home.screen!!).getJavascriptInterface("HomePhone") as PhoneJsBridge

    /** Posts without waiting: for actions that open a dialog or never reply. */
    fun send(home: Home, action: String, body: JSONObject = JSONObject()): Int {
        bridge(home).post(++n, action, body.toString())
        return n
    }

    /**
     * Waits until the last evaluated script is this id's reply. The rest is a JSON string literal:
     * e.g. window.homePhoneReply?.(100001,"{\"data\":true}") decodes to {"data":true}. Only the
     * latest script is checked, so a later one hides an earlier reply.
     */
    fun reply(home: Home, k: Int): JSONObject {
        val prefix = "window.homePhoneReply?.($k,"
        var raw = ""
        TestHost.until { (shadowOf(home.screen!!).lastEvaluatedJavascript ?: "").also { raw = it }.startsWith(prefix) }
        return JSONObject(JSONTokener(raw.removePrefix(prefix).removeSuffix(")")).nextValue() as String)
    }

    /**
     * Fails with the whole reply as message if it holds an error; otherwise returns data.
     */
    fun data(home: Home, action: String, body: JSONObject = JSONObject()): Any =
        TestHost.post(home, action, body).also { assertFalse(it.toString(), it.has("error")) }.get("data")

    fun obj(home: Home, action: String, body: JSONObject = JSONObject()) = data(home, action, body) as JSONObject

    fun refused(home: Home, action: String, body: JSONObject = JSONObject()) =
        TestHost.post(home, action, body).optString("error") == REFUSED

    /** Answers the shown dialog as the user would: ticks its boxes if asked, taps [label]. */
    fun answer(label: String, tick: Boolean = false) {
        TestHost.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Ticks every checkbox in the dialog when tick is set.
        if (tick) TestHost.views(root).filterIsInstance<CheckBox>().forEach { it.performClick() }
        // Asserts the button is enabled first, so a button still disabled fails the test instead
        // of tapping nothing.
        TestHost.button(root, label).also { assertTrue(it.isEnabled) }.performClick()
    }

    /**
     * Sends, answers the dialog it opens, then waits for the reply to that id.
     */
    fun ask(home: Home, action: String, body: JSONObject, label: String, tick: Boolean = false): JSONObject {
        val k = send(home, action, body)
        answer(label, tick)
        return reply(home, k)
    }

    /**
     * The signed-in account id, taken from bootstrap.
     */
    fun user(home: Home) = obj(home, "bootstrap").getJSONObject("account").getString("id")
}

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    /**
     * Fixed when the test instance is created and used for every day string in that test.
     */
    private val today = LocalDate.now()

    @Test
    fun homeOpensAfterSignIn() {
        val home = TestHost.home()
        assertEquals("https://appassets.androidplatform.net/home/#today", shadowOf(home.screen!!).lastLoadedUrl)
        val bridge = Page.bridge(home)
        val look = JSONObject(bridge.presentation())
        // presentation() reports the user id as profile, with style "classic" and lighting "dark".
        assertEquals("${Page.user(home)} classic dark", "${look["profile"]} ${look["style"]} ${look["lighting"]}")
        assertEquals("ru", bridge.language())
        // chooseLanguage changes what language() returns on the same bridge.
        bridge.chooseLanguage("en")
        assertEquals("en", bridge.language())
        // Reads the bundled page from assets and checks that it calls these bridge methods and
        // defines both reply hooks.
        val page = app.assets.open("site/home/index.html").reader().readText()
        listOf("presentation()", "language()", "post(\"bootstrap\"", "homePhoneReply =", "homePhoneReplyPart =").forEach { assertTrue(it, it in page) }
    }

    @Test
    fun bootstrapAndRefreshDailyShowTheDay() {
        val home = TestHost.home()
        // Merges a snapshot for today with the given steps, 450 minutes of sleep and a 61.5 kg
        // reading taken a minute ago.
        fun health(steps: Int) = LocalHealthStore.merge(app, "beta", j("collected_at" to Instant.now().toString(),
            "steps" to JSONArray().put(j("date" to "$today", "count" to steps)),
            "sleep" to JSONArray().put(j("date" to "$today", "duration_minutes" to 450)),
            "weights" to JSONArray().put(j("id" to "w1", "value_kg" to 61.5, "measured_at" to Instant.now().minusSeconds(60).toString()))))
        health(8421)
        val boot = Page.obj(home, "bootstrap")
        val daily = boot.getJSONObject("daily")
        assertEquals(8421, daily.getJSONObject("steps").getInt("value"))
        assertEquals(450, daily.getJSONObject("sleep").getInt("value"))
        assertEquals(61.5, daily.getJSONObject("weight").getDouble("value"), 0.0)
        assertEquals("$today", boot.getString("day"))
        // The model is offline and has no records yet, and there is no card before a draw.
        assertFalse(boot.getBoolean("online") || boot.getBoolean("recordsReady") || boot.has("card"))
        assertEquals("encrypted_folder", boot.getJSONObject("territorySync").getString("transport"))
        // A later merge replaces the day's count rather than adding to it: 9105, not 8421 + 9105 =
        // 17526.
        health(9105)
        assertEquals(9105, Page.obj(home, "refreshDaily").getJSONObject("daily").getJSONObject("steps").getInt("value"))
    }

    @Test
    fun profileUpdateSetsNicknameAndSex() {
        val home = TestHost.home()
        // The nickname is trimmed; "female" turns the cycle feature on and "male" turns it off.
        val model = Page.obj(home, "profileUpdate", j("nickname" to "  Мира  ", "sex" to "female"))
        val overrides = model.getJSONObject("profileOverrides")
        assertEquals("Мира", overrides.getString("nickname"))
        assertTrue(overrides.getJSONObject("features").getBoolean("cycle"))
        assertFalse(Page.obj(home, "profileUpdate", j("sex" to "male")).getJSONObject("profileOverrides").getJSONObject("features").getBoolean("cycle"))
    }

    @Test
    fun profileUpdateRules() {
        val home = TestHost.home()
        // 40 code points are accepted even though each moon is two UTF-16 chars (80 chars); 41
        // letters are refused.
        val stars = "🌙".repeat(40) // 40 code points
        assertEquals(stars, Page.obj(home, "profileUpdate", j("nickname" to stars)).getJSONObject("profileOverrides").getString("nickname"))
        assertTrue(Page.refused(home, "profileUpdate", j("nickname" to "а".repeat(41))))
        // An unknown sex value and an avatar key are refused.
        assertTrue(Page.refused(home, "profileUpdate", j("sex" to "other")))
        assertTrue(Page.refused(home, "profileUpdate", j("avatar" to "owl")))
    }

    @Test
    fun rpcAndCacheReadCachedAnswers() {
        val home = TestHost.home()
        val args = j("p_day" to "$today")
        val read = j("name" to "home_today_v1", "args" to args)
        // Nothing cached yet: rpc returns JSON null rather than an error.
        assertEquals(JSONObject.NULL, Page.data(home, "rpc", read))
        // What an earlier online session kept under the request's key is what both actions read.
        PersonalArchiveStore.saveWebCache(app, SyncState.profileHash("beta"), SyncState.profileHash("adult/null/home_today_v1/$args"), """{"steps":5}""")
        assertEquals(5, Page.obj(home, "rpc", read).getInt("steps"))
        assertEquals(5, Page.obj(home, "cache", read).getInt("steps"))
    }

    @Test
    fun rpcRules() {
        val home = TestHost.home()
        // An acknowledgement call through rpc is refused.
        assertTrue(Page.refused(home, "rpc", j("name" to "home_progress_acknowledge_v1")))
        // A revoked family read hides its cached answer until that same grant authorizes it again.
        val args = j("p_child" to "c1")
        val key = SyncState.profileHash("adult/null/home_family_child_snapshot_v1/$args")
        PersonalArchiveStore.saveWebCache(app, SyncState.profileHash("beta"), key, "[1]")
        val read = j("name" to "home_family_child_snapshot_v1", "args" to args)
        // Child c1 is revoked under grant g2 while the key is authorized by g1, so the cached
        // answer stays hidden.
        LocalBetaStore.edit(app) { it.put("revoked_family_reads", j("c1" to "g2")).put("family_read_authorizations", j(key to "g1")) }
        assertEquals(JSONObject.NULL, Page.data(home, "rpc", read))
        // Authorizing the key with g2, the revoking grant, shows the cache again.
        LocalBetaStore.edit(app) { it.put("family_read_authorizations", j(key to "g2")) }
        assertEquals("[1]", Page.data(home, "rpc", read).toString())
    }

    @Test
    fun drawGivesTheCardOfTheDay() {
        val home = TestHost.home()
        val card = Page.obj(home, "draw", j("day" to "$today"))
        // The index lies in 0..77; a repeat draw for the same day returns the identical card.
        assertTrue(card.getInt("index") in 0..77)
        assertEquals(card.toString(), Page.obj(home, "draw", j("day" to "$today")).toString())
        // After a draw, bootstrap carries the card, and the tarot_daily_cards table records its
        // index as deck_index.
        assertEquals(card.toString(), Page.obj(home, "bootstrap").getJSONObject("card").toString())
        assertEquals(card.getInt("index"), (Page.data(home, "table", j("table" to "tarot_daily_cards")) as JSONArray).getJSONObject(0).getInt("deck_index"))
    }

    @Test
    fun drawDayLimit() {
        val home = TestHost.home()
        // Tomorrow can be drawn; two days ahead and a word instead of a date are refused.
        assertTrue(Page.obj(home, "draw", j("day" to "${today.plusDays(1)}")).has("index"))
        assertTrue(Page.refused(home, "draw", j("day" to "${today.plusDays(2)}")))
        assertTrue(Page.refused(home, "draw", j("day" to "tomorrow")))
    }

    @Test
    fun manualWeightJoinsHistoryAndDay() {
        val home = TestHost.home()
        val time = Instant.now().minusSeconds(60).toString()
        // A manual reading from a minute ago appears in today's history and becomes the day's
        // weight, flagged manual.
        assertEquals(true, Page.data(home, "manualWeight", j("kg" to 62.4, "time" to time)))
        assertEquals(62.4, Page.obj(home, "weightHistory", j("date" to "$today")).getJSONArray("series").getJSONObject(0).getDouble("value"), 0.0)
        val weight = Page.obj(home, "bootstrap").getJSONObject("daily").getJSONObject("weight")
        assertEquals(62.4, weight.getDouble("value"), 0.0)
        assertTrue(weight.getBoolean("manual"))
    }

    @Test
    fun weightBounds() {
        val home = TestHost.home()
        val time = Instant.now().toString()
        // 500 kg is accepted; 0, -1, 500.01 and "NaN" are each refused.
        assertEquals(true, Page.data(home, "manualWeight", j("kg" to 500, "time" to time)))
        listOf<Any>(0, -1, 500.01, "NaN").forEach { assertTrue("$it", Page.refused(home, "manualWeight", j("kg" to it, "time" to time))) }
        // A bare date without a time is refused.
        assertTrue(Page.refused(home, "manualWeight", j("kg" to 60, "time" to "$today")))
        // History for a day ends at the next midnight: a later reading is not in it.
        val next = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
        // A reading exactly at next midnight: today's history keeps only the 500 kg reading, while
        // tomorrow's holds both, since a day's series includes earlier readings.
        Page.data(home, "manualWeight", j("kg" to 70, "time" to next.toString()))
        assertEquals(1, Page.obj(home, "weightHistory", j("date" to "$today")).getJSONArray("series").length())
        assertEquals(2, Page.obj(home, "weightHistory", j("date" to "${today.plusDays(1)}")).getJSONArray("series").length())
    }

    @Test
    fun progressSnapshotAndAcknowledgements() {
        val home = TestHost.home()
        val user = Page.user(home)
        val snapshot = Page.obj(home, "progressSnapshot", j("owner" to user))
        // A fresh owner has no receipts.
        assertEquals("$user []", "${snapshot["owner"]} ${snapshot["receipts"]}")
        assertEquals(3, Page.obj(home, "ackProgress", j("level" to 3)).getInt("acknowledged_level"))
        // A lower level does not lower the acknowledgement: it stays at 3, still pending.
        Page.obj(home, "ackProgress", j("level" to 2))
        assertEquals(3, Page.obj(home, "bootstrap").getInt("progressAckLevel"))
        assertTrue(Page.obj(home, "bootstrap").getBoolean("progressAckPending"))
        // flushProgressAck returns false, and medicalProgress is an empty array.
        assertEquals(false, Page.data(home, "flushProgressAck"))
        assertEquals(0, (Page.data(home, "medicalProgress") as JSONArray).length())
    }

    @Test
    fun progressRules() {
        val home = TestHost.home()
        // A snapshot for another owner is refused; levels 0 and 51 are refused, while 2 and 3
        // above were accepted.
        assertTrue(Page.refused(home, "progressSnapshot", j("owner" to "someone-else")))
        assertTrue(Page.refused(home, "ackProgress", j("level" to 0)))
        assertTrue(Page.refused(home, "ackProgress", j("level" to 51)))
    }

    @Test
    fun privacyAndMedicalConsent() {
        val home = TestHost.home()
        // The privacy dialog's "Готово" replies true.
        assertEquals(true, Page.ask(home, "betaPrivacy", JSONObject(), "Готово").get("data"))
        val medical = j("kind" to "medical")
        // Declining the medical notice replies false and records nothing; accepting records
        // medical_local_notice.
        assertEquals(false, Page.ask(home, "betaConsent", medical, "Сейчас не добавлять").get("data"))
        assertFalse(BetaConsents.accepted(app, "medical_local_notice"))
        assertEquals(true, Page.ask(home, "betaConsent", medical, "Добавить документы").get("data"))
        assertTrue(BetaConsents.accepted(app, "medical_local_notice"))
        // Once accepted, the medical notice is not shown again.
        assertEquals(true, Page.data(home, "betaConsent", medical))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // "privacy" is not a kind betaConsent accepts.
        assertTrue(Page.refused(home, "betaConsent", j("kind" to "privacy")))
    }
}
