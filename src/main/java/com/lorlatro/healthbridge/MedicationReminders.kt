/*
 * Keeps one profile's medication reminder data in an app-private preferences file, protected like
 * the habit reminders, and posts a notification when a medication is due. A medication reminds
 * once a day at its reminder_time (HH:mm, the field name the habit reminder rows use) while it is
 * active that day and no intake of it is marked taken that day. sync stores the medications and
 * intakes and calls tick; tick posts what is due and arms one alarm, delivered to
 * HabitAlarmReceiver, for the next due moment or the next midnight.
 */
package com.lorlatro.healthbridge

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

object MedicationReminders {
    /** Action of the alarm intent; HabitAlarmReceiver hands it to tick. */
    const val DUE = "app.homeos.MEDICATION_DUE"
    private const val CACHE = "home_medication_alarms"
    private const val CHANNEL = "medication_reminders"
    /** Shared notification id; the medication id is the tag, as in HabitReminders. */
    private const val NOTIFICATION = 7400

    private fun prefs(c: Context) = c.getSharedPreferences(CACHE, Context.MODE_PRIVATE)

    /** Any failure to open or parse gives an empty object, which tick treats as nothing stored. */
    private fun read(c: Context): JSONObject = runCatching {
        val profile = prefs(c).getString("profile", null) ?: return JSONObject()
        val stored = prefs(c).getString("snapshot", null) ?: return JSONObject()
        JSONObject(String(
            PersonalArchiveStore.openRecord(
                SyncState.profileHash(profile), CACHE, Base64.decode(stored, Base64.NO_WRAP)
            ),
            Charsets.UTF_8
        ))
    }.getOrDefault(JSONObject())

    private fun save(c: Context, value: JSONObject) {
        val profile = value.getString("profile")
        val protected = PersonalArchiveStore.protectRecord(
            SyncState.profileHash(profile), CACHE, value.toString().toByteArray(Charsets.UTF_8)
        )
        prefs(c).edit()
            .putString("profile", profile)
            .putString("snapshot", Base64.encodeToString(protected, Base64.NO_WRAP))
            .commit()
    }

    private fun alarm(c: Context) = PendingIntent.getBroadcast(
        c,
        7401,
        Intent(c, HabitAlarmReceiver::class.java).setAction(DUE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Same rule as HabitReminders.allowed, for this object's channel. */
    fun allowed(c: Context): Boolean {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        return manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }

    /** Cancels the shown notifications and the alarm, then empties the preferences. */
    @Synchronized
    private fun clear(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        read(c).list("medications").forEach { manager.cancel(it.text("id"), NOTIFICATION) }
        c.getSystemService(AlarmManager::class.java)!!.cancel(alarm(c))
        prefs(c).edit().clear().commit()
    }

    /**
     * Data for any profile but the current one is ignored; switching profiles first wipes what the
     * previous one left.
     */
    @Synchronized
    fun sync(c: Context, profile: String, medications: JSONArray, intakes: JSONArray) {
        if (profile != SyncState.profile(c)) return
        var previous = read(c)
        if (previous.text("profile").isNotEmpty() && previous.text("profile") != profile) { clear(c); previous = JSONObject() }
        // Medications that disappeared from the new set lose their shown notification.
        val live = (0 until medications.length()).map { medications.getJSONObject(it).text("id") }.toSet()
        previous.list("medications").filter { it.text("id") !in live }.forEach {
            c.getSystemService(NotificationManager::class.java)!!.cancel(it.text("id"), NOTIFICATION)
        }
        save(c, JSONObject()
            .put("profile", profile)
            .put("medications", medications)
            .put("intakes", intakes)
            .put("posted", previous.optJSONObject("posted") ?: JSONObject()))
        tick(c)
    }

    /** Active that day as in PhoneModel.activeMeds, and no intake of it marked taken that day. */
    private fun due(state: JSONObject, medication: JSONObject, date: LocalDate): Boolean {
        val day = date.toString()
        if (!medication.optBoolean("active", true) ||
            (medication.text("started_on").isNotBlank() && medication.text("started_on") > day) ||
            (medication.text("ended_on").isNotBlank() && medication.text("ended_on") < day)) return false
        return state.list("intakes").none {
            it.text("medication_id") == medication.text("id") &&
                it.text("status") == "taken" &&
                dateOf(it.text("taken_at")) == day
        }
    }

    /** A stored snapshot of a profile other than the current one is wiped instead of shown. */
    @Synchronized
    fun tick(c: Context) {
        val snapshot = read(c)
        if (snapshot.text("profile").isEmpty()) return
        if (snapshot.text("profile") != SyncState.profile(c)) {
            clear(c)
            return
        }
        val manager = c.getSystemService(NotificationManager::class.java)!!
        val english = c.getSharedPreferences("phone_display", Context.MODE_PRIVATE)
            .getString("lang-${snapshot.text("profile")}", "ru") == "en"
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                if (english) "Medications" else "Лекарства",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        val now = ZonedDateTime.now()
        val today = now.toLocalDate()
        val posted = snapshot.mapAt("posted")
        var next = today.plusDays(1).atStartOfDay(now.zone)
        var armed = false
        snapshot.list("medications").forEach { medication ->
            val id = medication.text("id")
            val time = runCatching { LocalTime.parse(medication.text("reminder_time")) }.getOrNull()
            if (time != null) armed = true
            // Without a reminder time, or when not due today, a shown notification is removed.
            if (time == null || !due(snapshot, medication, today)) {
                manager.cancel(id, NOTIFICATION)
                return@forEach
            }
            val at = today.atTime(time).atZone(now.zone)
            if (at.isAfter(now)) {
                if (at.isBefore(next)) next = at
                return@forEach
            }
            // One notification per medication per day and time; nothing is recorded while
            // notifications are blocked, so it posts once they are allowed.
            val token = "$today|$time"
            if (posted.optString(id) == token || !allowed(c)) return@forEach
            val open = PendingIntent.getActivity(
                c, id.hashCode(),
                Intent(c, MobileHomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("medication_reminder", id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val dose = listOf(medication.text("default_dose"), medication.text("dose_unit"))
                .filter { it.isNotBlank() }.joinToString(" ")
            val notification = NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_medication_notification)
                .setContentTitle(if (english) "Time for your medication" else "Время принять лекарство")
                .setContentText(listOf(medication.text("name"), dose).filter { it.isNotBlank() }.joinToString(" · "))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
            runCatching { manager.notify(id, NOTIFICATION, notification) }
                .onSuccess { posted.put(id, token) }
        }
        save(c, snapshot)
        val scheduler = c.getSystemService(AlarmManager::class.java)!!
        scheduler.cancel(alarm(c))
        // An alarm is armed only while some medication has a reminder time; the next midnight
        // wakes tick for the following day.
        if (armed) {
            val at = next.toInstant().toEpochMilli()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || scheduler.canScheduleExactAlarms()) {
                scheduler.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c))
            } else {
                scheduler.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c))
            }
        }
    }
}
