/*
 * The table actions (table, localRows, commit) through the HomePhone bridge and its rules: commit's before-check
 * and whole batch, per-table rules, child permissions, and long replies in acknowledged parts.
 * ScriptLog keeps every script evaluated in the page, with its callback.
 */
package com.lorlatro.healthbridge

import android.webkit.ValueCallback
import android.webkit.WebView
import com.lorlatro.healthbridge.Page.j
import com.lorlatro.healthbridge.TestHost.app
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // The callback is kept with the script so that a test can answer it by hand, as
        // longReplyComesInAcknowledgedParts does to acknowledge each part.
        scripts += script to callback
    }

    companion object {
        /**
         * This single static list is shared by every ScriptLog instance and every test. Tests
         * clear it themselves before the step they inspect.
         */
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTablesTest {
    private val today = LocalDate.now()

    /**
     * A commit record holds the key, the row the caller believes is stored (before) and the row it
     * wants (after). The tests below use a null before to insert and a null after to delete.
     */
    private fun record(key: String, before: Any?, after: Any?) = j("key" to key, "before" to before, "after" to after)
    private fun commit(home: Home, table: String, vararg records: JSONObject) =
        TestHost.post(home, "commit", j("table" to table, "records" to JSONArray(records.toList())))
    private fun rows(home: Home, table: String) = Page.data(home, "table", j("table" to table)) as JSONArray
    /**
     * ok passes only when the reply's data is exactly true, and the whole reply text becomes the
     * failure message.
     */
    private fun ok(reply: JSONObject) = assertEquals(reply.toString(), true, reply.opt("data"))
    /**
     * no passes only when the reply's error equals Page.REFUSED, so any other error still fails
     * the test.
     */
    private fun no(reply: JSONObject) = assertEquals(reply.toString(), Page.REFUSED, reply.opt("error"))

    @Test
    fun tableLocalRowsAndCommit() {
        val home = TestHost.home()
        ok(commit(home, "calendar_plans", record("p1", null, j("id" to "p1", "title" to "Купить хлеб", "done" to false))))
        val row = rows(home, "calendar_plans").getJSONObject(0)
        assertEquals("Купить хлеб", row.getString("title"))
        // The stored row is copied through toString before done is changed, so before still
        // matches the stored row field for field.
        ok(commit(home, "calendar_plans", record("p1", row, JSONObject(row.toString()).put("done", true))))
        val done = rows(home, "calendar_plans").getJSONObject(0)
        // Setting done to true makes the store fill completed_at, which the page never sent.
        assertTrue(done.getString("completed_at").isNotBlank())
        ok(commit(home, "calendar_plans", record("p1", done, null)))
        assertEquals(0, rows(home, "calendar_plans").length())
        val local = Page.obj(home, "localRows", j("table" to "calendar_plans"))
        // After the delete, table no longer lists p1, but localRows keeps the key p1 with a JSON
        // null, a local record of the deletion.
        assertTrue(local.has("p1") && local.isNull("p1"))
    }

    @Test
    fun commitBeforeCheckAndBatch() {
        val home = TestHost.home()
        val user = Page.user(home)
        fun plans(vararg records: JSONObject) = commit(home, "calendar_plans", *records)
        val plan = j("id" to "p1", "title" to "a")
        ok(plans(record("p1", null, plan)))
        val stored = rows(home, "calendar_plans").getJSONObject(0)
        no(plans(record("p1", null, plan))) // already there
        no(plans(record("p1", JSONObject(stored.toString()).put("title", "old"), plan))) // stale before
        // The key stays p1 but after changes the id to p2, and that mismatch is refused.
        no(plans(record("p1", stored, j("id" to "p2"))))
        // An owner_id other than the current user is refused, while the next commit, with the
        // user's own id, goes through.
        no(plans(record("p1", stored, j("id" to "p1", "owner_id" to "someone-else"))))
        ok(plans(record("p1", stored, j("id" to "p1", "owner_id" to user, "title" to "b"))))
        // cycle_symptom_catalog is a known table but accepts no commits, unlike no_such_table on
        // the next line, which is unknown.
        no(commit(home, "cycle_symptom_catalog", record("c1", null, j("id" to "c1")))) // read-only table
        no(commit(home, "no_such_table", record("c1", null, j("id" to "c1"))))
        // A batch of 201 records is refused, so the batch limit is below 201.
        no(plans(*Array(201) { record("m$it", null, j("id" to "m$it")) }))
        // Only the second record is bad (key p3, id p4), yet the whole batch is refused, so p2
        // must not be stored either.
        no(plans(record("p2", null, j("id" to "p2")), record("p3", null, j("id" to "p4"))))
        val left = rows(home, "calendar_plans")
        // Exactly one row, p1 with title b, proves that none of the refused commits above left
        // anything behind.
        assertEquals("1 b", "${left.length()} ${left.getJSONObject(0).getString("title")}")
    }

    @Test
    fun perTableRules() {
        val home = TestHost.home()
        val user = Page.user(home)
        val manual = j("source" to "home_os_manual")
        val ended = Instant.now().minusSeconds(3600).toString()
        // By default the session ended an hour ago and came from the manual source, so each
        // refused call below breaks just one rule.
        fun sleep(minutes: Any, end: String = ended, meta: JSONObject = manual) =
            record("s1", null, j("id" to "s1", "sleep_minutes" to minutes, "ended_at" to end, "metadata" to meta))
        // Fractional minutes are refused, and 1441, one minute over a whole day, is refused on the
        // next line.
        no(commit(home, "sleep_sessions", sleep(480.5)))
        no(commit(home, "sleep_sessions", sleep(1441)))
        // An end ten minutes in the future is refused, as is a session whose metadata names
        // health_connect as its source.
        no(commit(home, "sleep_sessions", sleep(480, Instant.now().plusSeconds(600).toString())))
        no(commit(home, "sleep_sessions", sleep(480, meta = j("source" to "health_connect"))))
        ok(commit(home, "sleep_sessions", sleep(480)))
        fun steps(count: Int, day: LocalDate = today) = record("m1", null, j("id" to "m1",
            "metric_code" to "step_count_daily", "value_numeric" to count, "measured_at" to "${day}T12:00:00Z", "verified" to true, "metadata" to manual))
        // 200 001 steps is over the limit, and a day two days after today is refused even with a
        // plausible count.
        no(commit(home, "health_measurements", steps(200_001)))
        no(commit(home, "health_measurements", steps(5000, today.plusDays(2))))
        ok(commit(home, "health_measurements", steps(12_000)))
        fun task(parent: String) = record("t1", null, j("id" to "t1", "parent_id" to parent))
        // A child task is accepted only when parent_id is the current user.
        no(commit(home, "home_child_tasks", task("someone-else")))
        ok(commit(home, "home_child_tasks", task(user)))
        // The bootstrap daily summary reads today's step measurement that was just committed,
        // giving 12 000.
        assertEquals(12_000, Page.obj(home, "bootstrap").getJSONObject("daily").getJSONObject("steps").getInt("value"))
    }

    @Test
    fun childPermissions() {
        TestHost.home()
        // PhonePageData is built directly for a child whose permissions enable only the calendar
        // module, so its handle method can be called without the bridge.
        val child = PhonePageData(app, "beta", j("id" to UUID.randomUUID().toString(), "role" to "child",
            "permissions" to j("modules" to j("calendar" to true))))
        // A refusal shows up as an exception from handle, so allowed means that handle returned
        // normally.
        fun allowed(action: String, body: JSONObject) = runCatching { child.handle(action, body) }.isSuccess
        fun read(table: String) = allowed("table", j("table" to table))
        // Calendar tables and app_state stay readable, while each table below belongs to a module
        // the child lacks.
        assertTrue(read("calendar_events") && read("app_state"))
        listOf("home_habits", "cycle_periods", "medications", "quit_sessions", "medical_documents")
            .forEach { assertFalse(it, read(it)) }
        // app_state writes are checked per key. calendar:view and home:weather:location pass and
        // home:theme does not, although all three go to the same table.
        fun state(key: String) = allowed("commit", j("table" to "app_state", "records" to JSONArray().put(record(key, null, j("app_id" to key)))))
        assertTrue(state("calendar:view") && state("home:weather:location"))
        assertFalse(state("home:theme"))
        // A child may not create child tasks, even though a parent's commit of the same row is
        // accepted in perTableRules.
        assertFalse(allowed("commit", j("table" to "home_child_tasks", "records" to JSONArray().put(record("t1", null, j("id" to "t1"))))))
    }

    @Test
    @Config(shadows = [ScriptLog::class])
    fun longReplyComesInAcknowledgedParts() {
        val home = TestHost.home()
        // The padding puts a surrogate pair across char 32 768 of the reply.
        val head = """{"data":{"long":{"id":"long","title":""""
        // (32 767 − 38) % 2 is 1, so one x is added and the emoji start at index 39. Each emoji is
        // two chars, so a high surrogate falls at index 32 767, the last slot of a 32 768-char
        // part.
        val title = "x".repeat((32_767 - head.length) % 2) + "🌙".repeat(40_000)
        ok(commit(home, "calendar_plans", record("long", null, j("id" to "long", "title" to title))))
        ScriptLog.scripts.clear()
        val k = Page.send(home, "localRows", j("table" to "calendar_plans"))
        val start = "window.homePhoneReplyPart?.($k,"
        val parts = mutableListOf<String>()
        var last = false
        while (!last) {
            // Only the part scripts for this reply number k are counted.
            fun sent() = ScriptLog.scripts.filter { it.first.startsWith(start) }
            TestHost.until { sent().size > parts.size }
            TestHost.until { true } // no next part before the ack
            // After the extra idle pass, exactly one more part must have been sent, which proves
            // that the next part waits for the acknowledgement.
            assertEquals(parts.size + 1, sent().size)
            val (script, callback) = sent().last()
            // The last argument of a part script is true only on the final part.
            last = script.endsWith(",true)")
            // Stripping the prefix and the trailing flag leaves the part as a JSON string literal,
            // which JSONTokener decodes into the raw text.
            parts += JSONTokener(script.removePrefix(start).substringBeforeLast(",")).nextValue() as String
            // Calling the evaluateJavascript callback acknowledges the part and lets the next one
            // go out.
            callback!!.onReceiveValue(null)
        }
        // With the layout from the padding, the first part gives up one char (32 767) rather than
        // split the pair, and the next carries a full 32 768.
        assertEquals(listOf(32_767, 32_768), parts.take(2).map { it.length })
        assertTrue(parts.none { Character.isHighSurrogate(it.last()) })
        // The joined parts must parse back into JSON holding the exact original title.
        assertEquals(title, JSONObject(parts.joinToString("")).getJSONObject("data").getJSONObject("long").getString("title"))
    }
}
