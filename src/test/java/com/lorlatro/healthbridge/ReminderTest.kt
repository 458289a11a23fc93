/*
 * Habit reminders, medication reminders and the page's reminder actions and permission requests:
 * a commit from the page arms the alarm for the earliest reminder time; the alarm's
 * broadcast reaches HabitAlarmReceiver, whose tick posts the notification and arms the next alarm;
 * the boot broadcast re-arms; the notification opens MobileHomeActivity on #habits / #today.
 * The clock is the system time zone: a fixed offset puts the local time at 12:xx, and moving the
 * offset two hours on is the time passing before the alarm fires.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = TestHost.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val next get() = alarms.peekNextScheduledAlarm()!!
    private val utcHour = LocalTime.now(ZoneOffset.UTC).hour

    // Robolectric's reset after each test sets the zone that ShadowAlarmManager found when it was
    // loaded: it is loaded here, before any change, and the zone is put back after each test too.
    private lateinit var original: TimeZone
    @Before fun keepZone() { original = TimeZone.getDefault(); ShadowAlarmManager.reset() }
    @After fun restoreZone() = TimeZone.setDefault(original)

    /** Local time becomes [hour]:xx (the minutes of now) on today's date in that zone. */
    private fun clockAt(hour: Int): ZoneOffset =
        ZoneOffset.ofHours(hour - utcHour).also { TimeZone.setDefault(TimeZone.getTimeZone(it)) }

    private fun at(zone: ZoneOffset, time: String) =
        LocalDate.now(zone).atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli()

    private fun commit(home: MobileHomeActivity, table: String, vararg rows: JSONObject): JSONObject =
        TestHost.post(home, "commit", JSONObject().put("table", table).put("records", JSONArray(rows.map {
            JSONObject().put("key", it.getString("id")).put("after", it)
        })))

    private fun habit(home: MobileHomeActivity, vararg times: String) {
        commit(home, "home_habits", JSONObject().put("id", "h1").put("title", "Вода").put("status", "active")
            .put("started_on", LocalDate.now().minusDays(3).toString()).put("schedule_type", "daily"))
        commit(home, "home_habit_reminders", *times.map {
            JSONObject().put("id", "r$it").put("habit_id", "h1").put("reminder_time", it).put("enabled", true)
        }.toTypedArray())
    }

    private fun medication(home: MobileHomeActivity, time: String) = commit(home, "medications", JSONObject().put("id", "m1")
        .put("name", "Витамин D").put("default_dose", "1").put("dose_unit", "таблетка").put("active", true).put("reminder_time", time))

    /** Fires the due alarm as the system does: its PendingIntent's broadcast. */
    private fun fire() {
        alarms.fireAlarm(next)
        TestHost.until { true }
    }

    /** The page the notification's tap opens. */
    private fun opened(tag: String, id: Int): String {
        val intent = shadowOf(notes.getNotification(tag, id).contentIntent).savedIntent
        assertEquals(MobileHomeActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(MobileHomeActivity::class.java, intent).setup().get()
        TestHost.until { page.screen != null }
        return shadowOf(page.screen).lastLoadedUrl
    }

    @Test
    fun habitReminderFiresPostsAndOpensHabits() {
        val zone = clockAt(12)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val home = TestHost.home()
        habit(home, "20:00", "13:30")
        val first = next
        assertEquals(at(zone, "13:30"), first.triggerAtTime)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, first.windowLengthMs)
        assertTrue(notes.allNotifications.isEmpty())

        val later = clockAt(14)
        fire()
        val shown = notes.getNotification("r13:30", 7300)
        assertEquals("habit_reminders", shown.channelId)
        assertEquals(R.drawable.ic_medication_notification, shown.smallIcon.resId)
        assertEquals("Вода", shown.extras.getString("android.text"))
        assertEquals(1, notes.size())
        assertEquals(at(later, "20:00"), next.triggerAtTime)
        assertTrue(opened("r13:30", 7300).endsWith("#habits"))
    }

    @Test
    fun medicationReminderFiresPostsAndOpensToday() {
        val zone = clockAt(12)
        val home = TestHost.home()
        medication(home, "13:30")
        val first = next
        assertEquals(at(zone, "13:30"), first.triggerAtTime)
        // Without the exact-alarm access the alarm is an inexact one.
        assertTrue(first.windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)

        val later = clockAt(14)
        fire()
        val shown = notes.getNotification("m1", 7400)
        assertEquals("medication_reminders", shown.channelId)
        assertEquals(R.drawable.ic_medication_notification, shown.smallIcon.resId)
        assertEquals("Витамин D · 1 таблетка", shown.extras.getString("android.text"))
        // Nothing else due today: the next alarm is the next midnight.
        assertEquals(LocalDate.now(later).plusDays(1).atStartOfDay(later).toInstant().toEpochMilli(),
            next.triggerAtTime)
        assertTrue(opened("m1", 7400).endsWith("#today"))
    }

    @Test
    fun bootBroadcastRearmsBothReminders() {
        val zone = clockAt(12)
        val home = TestHost.home()
        habit(home, "19:00")
        medication(home, "18:00")
        // A reboot drops every alarm.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        assertNull(alarms.peekNextScheduledAlarm())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestHost.until { true }
        assertEquals(listOf(at(zone, "18:00"), at(zone, "19:00")), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
    }

    @Test
    fun doneTakenAndBlockedReminders() {
        clockAt(12)
        val home = TestHost.home()
        // Blocked notifications post nothing and record nothing; the page's reminder actions post
        // them once they are allowed.
        notes.setNotificationsEnabled(false)
        habit(home, "08:00")
        medication(home, "09:00")
        assertTrue(notes.allNotifications.isEmpty())
        assertFalse(TestHost.post(home, "habitReminders").getJSONObject("data").getBoolean("allowed"))
        notes.setNotificationsEnabled(true)
        assertTrue(TestHost.post(home, "habitReminders").getJSONObject("data").getBoolean("allowed"))
        assertTrue(TestHost.post(home, "medicationReminders").getJSONObject("data").getBoolean("allowed"))
        assertEquals(2, notes.size())
        // A habit done today and a medication taken today lose their notification.
        commit(home, "home_habit_occurrences", JSONObject().put("id", "o1").put("habit_id", "h1")
            .put("status", "done").put("local_date", LocalDate.now().toString()))
        commit(home, "medication_intakes", JSONObject().put("id", "i1").put("medication_id", "m1")
            .put("status", "taken").put("taken_at", Instant.now().toString()))
        assertEquals(0, notes.size())
        // A medication without a reminder time arms no alarm.
        val row = TestHost.post(home, "table", JSONObject().put("table", "medications")).getJSONArray("data").getJSONObject(0)
        assertEquals(true, TestHost.post(home, "commit", JSONObject().put("table", "medications").put("records", JSONArray()
            .put(JSONObject().put("key", "m1").put("before", row).put("after", JSONObject(row.toString()).put("reminder_time", JSONObject.NULL))))).get("data"))
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == "app.homeos.MEDICATION_DUE" })
    }

    /** Posts [action] as the page does and returns a wait for its reply, for actions that ask. */
    private fun ask(home: MobileHomeActivity, action: String): () -> JSONObject {
        val web = home.screen!!
        val n = 900 + ++asked
        (shadowOf(web).getJavascriptInterface("HomePhone") as PhoneJsBridge).post(n, action, "{}")
        return {
            var reply: String? = null
            TestHost.until { shadowOf(web).lastEvaluatedJavascript?.takeIf { it.startsWith("window.homePhoneReply?.($n,") }?.also { reply = it } != null }
            JSONObject(org.json.JSONTokener(reply!!.substringAfter(",").removeSuffix(")")).nextValue() as String).getJSONObject("data")
        }
    }
    private var asked = 0

    /**
     * Answers the pending permission request with [result] as the system does: the request's own
     * activity result, dispatched by the activity. Waits for the request to be made.
     */
    private fun answer(home: MobileHomeActivity, result: Int) {
        var request: Intent? = null
        TestHost.until {
            shadowOf(home).nextStartedActivityForResult?.intent
                ?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }?.also { request = it } != null
        }
        val names = request!!.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), names.toList())
        shadowOf(home).receiveResult(request!!, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    }

    /** The exact-alarm settings page asked for since the last call, if any. */
    private fun started(home: MobileHomeActivity) = generateSequence { shadowOf(home).nextStartedActivityForResult?.intent }
        .toList().lastOrNull { it.action == "android.settings.REQUEST_SCHEDULE_EXACT_ALARM" }

    @Test
    fun permissionRequestsAnswerAllowedAndExact() {
        val home = TestHost.home()
        notes.setNotificationsEnabled(false)
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS")
        // Granted: the notification permission, then the exact-alarm settings page.
        val granted = ask(home, "medicationReminderPermission")
        notes.setNotificationsEnabled(true)
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        answer(home, PackageManager.PERMISSION_GRANTED)
        var settings: Intent? = null
        TestHost.until { started(home)?.also { settings = it } != null }
        assertEquals("package:${app.packageName}", settings!!.dataString)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(home).receiveResult(settings!!, Activity.RESULT_OK, null)
        val yes = granted()
        assertTrue(yes.getBoolean("allowed") && yes.getBoolean("exact"))

        // Denied: no exact-alarm page is asked for.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        notes.setNotificationsEnabled(false)
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS")
        val denied = ask(home, "habitReminderPermission")
        answer(home, PackageManager.PERMISSION_DENIED)
        val no = denied()
        assertFalse(no.getBoolean("allowed") || no.getBoolean("exact"))
        assertNull(started(home))
    }
}
