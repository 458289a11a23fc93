/*
 * Through the HomePhone bridge: transfer (open, transferStatus, phone-transfer events; ends failed
 * for beta), open settings/health/archive/lock/account, refusals and syncConflicts.
 */
package com.lorlatro.healthbridge

import android.content.Intent
import com.lorlatro.healthbridge.Page.j
import com.lorlatro.healthbridge.TestHost.app
import com.lorlatro.healthbridge.TestHost.root
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test starts from TestHost.home() and talks to the home only through bridge actions sent
 * with the Page helpers, checking replies, started intents and scripts run in the page.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    /**
     * The ScriptLog shadow records every evaluateJavascript call, so the test can wait for the
     * reply and for the progress event without depending on which one arrives first.
     */
    @Test
    @Config(shadows = [ScriptLog::class])
    fun transferEndsFailedForTheBetaProfile() {
        // The transfer state lives as long as the process (here the JVM): start as after a launch.
        @Suppress("UNCHECKED_CAST")
        (PhoneTransfer::class.java.getDeclaredField("progress").apply { isAccessible = true }.get(null)
            as MutableStateFlow<PhoneTransfer.Progress>).value = PhoneTransfer.Progress(null, "", 0, 0, 0)
        val home = TestHost.home()
        // ScriptLog.scripts is a companion-object list shared by all tests in the JVM, so it is
        // cleared after setup and only scripts caused by this open are matched.
        ScriptLog.scripts.clear()
        // The reply and the progress events go out in any order, so both are read from the log.
        val n = Page.send(home, "open", j("page" to "transfer"))
        // The reply is found by the request number n that Page.send returned, and it must contain
        // true: open accepts the transfer page even though the transfer itself then fails.
        TestHost.until { ScriptLog.scripts.any { it.first.startsWith("window.homePhoneReply?.($n,") && "true" in it.first } }
        TestHost.until { ScriptLog.scripts.any { "'phone-transfer'" in it.first && "\"stage\":\"failed\"" in it.first } }
        // The pull-style transferStatus action has to agree with the stage already pushed in the
        // phone-transfer event.
        assertEquals("failed", Page.obj(home, "transferStatus").getString("stage"))
    }

    @Test
    fun openScreensLockAndAccount() {
        val home = TestHost.home()
        // Intents started during setup are dropped, so each nextStartedActivity below returns only
        // the intent caused by that open.
        shadowOf(home).clearNextStartedActivities()
        // The helper asserts that open answered exactly true, then takes the started intent;
        // nextStartedActivity removes it from Robolectric's queue, so each call sees only its own
        // intent.
        fun opened(page: String): Intent {
            assertEquals(true, Page.data(home, "open", j("page" to page)))
            return shadowOf(home).nextStartedActivity
        }
        opened("settings").let {
            assertEquals(HealthSettingsActivity::class.java.name, it.component!!.className)
            assertEquals("settings", it.getStringExtra("mode"))
        }
        opened("health").let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("native_tools", false))
            assertEquals("Здоровье", it.getStringExtra("route"))
        }
        opened("archive").let {
            assertEquals(LocalPersonalActivity::class.java.name, it.component!!.className)
            assertEquals("beta", it.getStringExtra("profile"))
        }
        // An unknown page name is refused, not silently ignored.
        assertTrue(Page.refused(home, "open", j("page" to "elsewhere")))
        // Lock and account are expected to behave alike: each ends the session and drops the page
        // back to the sign-in screen.
        for (page in listOf("lock", "account")) {
            // The bridge is taken before the page goes away, so its presentation can still be read
            // afterwards.
            val bridge = Page.bridge(home)
            Page.send(home, "open", j("page" to page))
            TestHost.until { home.screen == null && "Войти" in TestHost.texts(home.root) }
            assertNull(PhoneSession.current(app))
            assertEquals("{}", bridge.presentation()) // the page is cut off
            // A verified beta session is opened again and the home is shown, so the next pass of
            // the loop starts from a loaded page.
            PhoneSession.openVerifiedBeta()
            home.show()
            TestHost.until { home.screen != null }
        }
    }

    @Test
    fun refusedByDesignAndConflicts() {
        val home = TestHost.home()
        // Each of these actions is refused whatever its body, and the action name is the assertion
        // message, so a failure names the action.
        listOf("syncRecords" to j(), "syncTerritory" to j(), "resolveSync" to j("id" to "x"),
            "familyWrite" to j("name" to "home_child_task_create_v1"), "photo" to j("path" to "u/e/f.jpg"))
            .forEach { (action, body) -> assertTrue(action, Page.refused(home, action, body)) }
        // With an empty sync outbox there are no conflicts to report.
        assertEquals(0, (Page.data(home, "syncConflicts") as JSONArray).length())
        // An outbox entry flagged as a conflict is written straight into the local store, with the
        // phone's version under after and the site's under remote.
        LocalBetaStore.edit(app) {
            it.mapAt("sync_outbox").mapAt("calendar_plans").put("op1", j("id" to "op1", "dataset" to "calendar_plans", "key" to "p1",
                "conflict" to true, "after" to j("title" to "phone"), "remote" to j("title" to "site")))
        }
        val conflict = (Page.data(home, "syncConflicts") as JSONArray).getJSONObject(0)
        // The conflict comes back with after exposed as phone and remote as site; joining both
        // titles checks both of them in one assertion.
        assertEquals("phone/site", conflict.getJSONObject("phone").getString("title") + "/" + conflict.getJSONObject("site").getString("title"))
    }
}
