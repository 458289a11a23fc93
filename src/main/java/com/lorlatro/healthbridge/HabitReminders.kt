/*
 * Keeps one profile's habit reminder data in an app-private preferences file and posts due habit
 * notifications from it. sync stores a fresh snapshot of habits, versions, pauses, occurrences and
 * reminders, carries over the record of what was already posted, then calls tick. tick and restore
 * re-read that snapshot, ask eligible whether each reminder applies today, notify once per day and
 * time, and arm a single alarm for the next due moment. The synchronized entry points share the
 * object's lock, so one read, change and save never interleaves with another.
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
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

object HabitReminders {
    private const val CACHE = "home_habit_alarms"
    private const val CHANNEL = "habit_reminders"
    /**
     * Every notification uses this id with the reminder id as tag, so each reminder has its own
     * slot that notify replaces and cancel removes.
     */
    private const val NOTIFICATION = 7300

    private fun prefs(c: Context) =
        c.getSharedPreferences(CACHE, Context.MODE_PRIVATE)

    /**
     * The profile is stored in plain text beside the snapshot because its hash is needed to open
     * the record; a missing value or any failure while opening or parsing gives an empty object,
     * which tick treats as nothing stored.
     */
    private fun read(c: Context): JSONObject = runCatching {
        val profile = prefs(c).getString("profile", null) ?: return JSONObject()
        val stored = prefs(c).getString("snapshot", null) ?: return JSONObject()
        JSONObject(String(
            PersonalArchiveStore.openRecord(
                SyncState.profileHash(profile), CACHE,
                Base64.decode(stored, Base64.NO_WRAP)
            ),
            Charsets.UTF_8
        ))
    }.getOrDefault(JSONObject())

    private fun save(c: Context, value: JSONObject) {
        val profile = value.getString("profile")
        val protected = PersonalArchiveStore.protectRecord(
            SyncState.profileHash(profile),
            CACHE,
            value.toString().toByteArray(Charsets.UTF_8)
        )
        // commit writes synchronously, so the snapshot is on disk before tick schedules from it.
        prefs(c).edit()
            .putString("profile", profile)
            .putString("snapshot", Base64.encodeToString(protected, Base64.NO_WRAP))
            .commit()
    }

    /**
     * The request code, action and receiver never change, so every call yields a matching
     * PendingIntent and cancelling one removes the alarm set with another.
     */
    private fun alarm(c: Context) = PendingIntent.getBroadcast(
        c,
        7301,
        Intent(c, HabitAlarmReceiver::class.java).setAction("app.homeos.HABIT_DUE"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * True only if the app's notifications are on and the channel is not muted; a channel not yet
     * created gives null, which counts as allowed.
     */
    fun allowed(c: Context): Boolean {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        return manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Cancels each stored reminder's notification and the pending alarm, then empties the
     * preferences, so read returns an empty object afterwards.
     */
    @Synchronized
    fun clear(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        list(read(c), "reminders").forEach {
            manager.cancel(text(it, "id"), NOTIFICATION)
        }
        c.getSystemService(AlarmManager::class.java)!!.cancel(alarm(c))
        prefs(c).edit().clear().commit()
    }

    /**
     * Data for any profile but the current one is ignored; switching profiles first wipes
     * everything left by the previous one.
     */
    @Synchronized
    fun sync(
        c: Context, profile: String,
        habits: JSONArray, versions: JSONArray, pauses: JSONArray,
        occurrences: JSONArray, reminders: JSONArray
    ) {
        if (profile != SyncState.profile(c)) return
        var previous = read(c)
        if (text(previous, "profile").isNotEmpty() &&
            text(previous, "profile") != profile) { clear(c); previous = JSONObject() }
        val live = (0 until reminders.length())
            .map { text(reminders.getJSONObject(it), "id") }.toSet()
        // Reminders that disappeared from the new set lose their shown notification.
        list(previous, "reminders")
            .filter { text(it, "id") !in live }
            .forEach {
                c.getSystemService(NotificationManager::class.java)!!
                    .cancel(text(it, "id"), NOTIFICATION)
            }
        save(c, JSONObject()
            .put("profile", profile)
            .put("habits", habits)
            .put("versions", versions)
            .put("pauses", pauses)
            .put("occurrences", occurrences)
            .put("reminders", reminders)
            .put("posted", previous.optJSONObject("posted") ?: JSONObject()))
        tick(c)
    }

    /**
     * Checks in order that the reminder is enabled, its habit active that day, not paused and
     * scheduled for that weekday, and, unless only_if_incomplete is false, not yet done or skipped
     * and, for weekly targets, still below target.
     */
    internal fun eligible(
        state: JSONObject, reminder: JSONObject, date: LocalDate
    ): Boolean {
        if (!reminder.optBoolean("enabled")) return false
        val habit = list(state, "habits").firstOrNull {
            text(it, "id") == text(reminder, "habit_id")
        } ?: return false
        // Dates are compared as ISO strings, whose text order matches date order; closed_at is cut
        // to its first ten characters, so a habit closed that day is already ineligible.
        val day = date.toString()
        if (text(habit, "status") != "active" ||
            text(habit, "started_on") > day ||
            (text(habit, "closed_at").isNotEmpty() &&
                text(habit, "closed_at").take(10) <= day)) return false
        // A pause with an empty ends_on covers every day from starts_on on.
        if (list(state, "pauses").any {
            text(it, "habit_id") == text(habit, "id") &&
                text(it, "starts_on") <= day &&
                (text(it, "ends_on").isEmpty() || text(it, "ends_on") >= day)
        }) return false
        // The latest version in effect on the day wins; without one the habit itself applies.
        val version = list(state, "versions").filter {
            text(it, "habit_id") == text(habit, "id") &&
                text(it, "effective_from") <= day &&
                (text(it, "effective_to").isEmpty() ||
                    text(it, "effective_to") >= day)
        }.maxByOrNull { text(it, "effective_from") } ?: habit
        if (text(version, "schedule_type") == "weekdays") {
            val selected = version.optJSONArray("weekdays") ?: JSONArray()
            // weekdays holds ISO numbers, Monday 1 to Sunday 7, matched against the date's own.
            if ((0 until selected.length()).none {
                selected.optInt(it) == date.dayOfWeek.value
            }) return false
        }
        if (!reminder.optBoolean("only_if_incomplete", true)) return true
        val occurrences = list(state, "occurrences").filter {
            text(it, "habit_id") == text(habit, "id") &&
                text(it, "status") in setOf("done", "skipped")
        }
        if (occurrences.any { text(it, "local_date") == day }) return false
        if (text(version, "schedule_type") != "times_per_week") return true
        // Goes back to the week's Monday: on a Thursday the value is 4, so 3 days are subtracted.
        val start = date.minusDays(
            (date.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong()
        ).toString()
        // With times_per_week 3 and three done occurrences since Monday, the count is not below 3,
        // so no reminder; a missing target counts as 1.
        return occurrences.count {
            text(it, "status") == "done" &&
                text(it, "local_date") in start..day
        } < version.optInt("times_per_week", 1)
    }

    @Synchronized
    fun restore(c: Context) = tick(c)

    /**
     * A stored snapshot that belongs to a profile other than the current one is wiped instead of
     * shown.
     */
    @Synchronized
    fun tick(c: Context) {
        val snapshot = read(c)
        if (text(snapshot, "profile").isEmpty()) return
        if (text(snapshot, "profile") != SyncState.profile(c)) {
            clear(c)
            return
        }
        val manager = c.getSystemService(NotificationManager::class.java)!!
        // Texts are English only when the profile's language setting is en, otherwise Russian.
        val english = c.getSharedPreferences("phone_display", Context.MODE_PRIVATE)
            .getString("lang-${text(snapshot, "profile")}", "ru") == "en"
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                if (english) "Habits" else "Привычки",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        val now = ZonedDateTime.now()
        val today = now.toLocalDate()
        val posted = mapAt(snapshot, "posted")
        // Starts at the next midnight, so even with nothing left today the alarm wakes tick again
        // to evaluate tomorrow.
        var next = today.plusDays(1).atStartOfDay(now.zone)
        list(snapshot, "reminders").forEach { reminder ->
            val time = runCatching {
                LocalTime.parse(text(reminder, "reminder_time"))
            }.getOrNull() ?: return@forEach
            val due = today.atTime(time).atZone(now.zone)
            val id = text(reminder, "id")
            // A reminder that is no longer eligible also loses any notification still shown.
            if (!eligible(snapshot, reminder, today)) {
                manager.cancel(id, NOTIFICATION)
                return@forEach
            }
            // Future times only pull the next alarm earlier; past ones are posted now.
            if (due.isAfter(now)) {
                if (due.isBefore(next)) next = due
                return@forEach
            }
            // One notification per reminder per day and time.
            val token = "$today|$time"
            // The token changes with the date or the time, so a reminder moved to 08:30 from 07:00
            // fires again the same day; while notifications are blocked nothing is recorded, so it
            // posts once they are allowed.
            if (posted.optString(id) == token || !allowed(c)) return@forEach
            val habit = list(snapshot, "habits").first {
                text(it, "id") == text(reminder, "habit_id")
            }
            // The request code comes from the reminder id, so different reminders keep separate
            // PendingIntents.
            val open = PendingIntent.getActivity(
                c, id.hashCode(),
                Intent(c, MobileHomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("habit_reminder", text(habit, "id")),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_medication_notification)
                .setContentTitle(if (english) "Time for your habit"
                else "Время для привычки")
                .setContentText(text(habit, "title"))
                .setContentIntent(open)
                .addAction(0, if (english) "Open habit"
                else "Открыть привычку", open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
            // A failed notify leaves the token unset, so the next tick tries again.
            runCatching {
                manager.notify(
                    id,
                    NOTIFICATION,
                    notification
                )
            }.onSuccess { posted.put(id, token) }
        }
        save(c, snapshot)
        val scheduler = c.getSystemService(AlarmManager::class.java)!!
        // Any old alarm is dropped; a new one is set only while some reminder is enabled.
        scheduler.cancel(alarm(c))
        if (list(snapshot, "reminders").any { it.optBoolean("enabled") }) {
            val at = next.toInstant().toEpochMilli()
            // From API 31 exact alarms need permission; without it an inexact alarm, which may
            // fire later, is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || scheduler.canScheduleExactAlarms()) {
                scheduler.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, at, alarm(c)
                )
            } else {
                scheduler.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c))
            }
        }
    }
}
