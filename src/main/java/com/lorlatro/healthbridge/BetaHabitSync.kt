/*
 * Turns the beta user's recent daily step and sleep totals into automatic habit occurrences, then
 * passes the updated tables to reminder syncing. `refresh` reads health data and edits the local
 * beta store in one block. For each habit, metric and day, it picks the version in effect, checks
 * the auto rule and eligibility, and upserts an occurrence by id. Only after the edit block
 * returns does it re-read the store and call `HabitReminders.sync`, so that call sees the
 * occurrences just written.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BetaHabitSync {
    fun refresh(c: Context) {
        val health = LocalHealthStore.read(c, "beta")
        LocalBetaStore.edit(c) { beta ->
            val tables = beta.mapAt("phone_tables")
            // Latest seven distinct days per metric
            val recent = DailyMetric.entries.associateWith { metric ->
                DailyTotals.history(metric, health, beta = beta).distinctBy { it.day }.take(7)
            }
            val habits = tables.listRows("home_habits")
            val versions = tables.listRows("home_habit_versions")
            // Built once from the rows as they are before the loop. It is reused for every
            // eligibility check.
            val state = JSONObject()
                .put("habits", JSONArray(habits))
                .put("versions", JSONArray(versions))
                .put("pauses", JSONArray(tables.listRows("home_habit_pauses")))
            habits.forEach { habit ->
                listOf(DailyMetric.STEPS, DailyMetric.SLEEP).forEach { metric ->
                    recent.getValue(metric).forEach { value ->
                        val local = value.day.toString()
                        // Newest version in effect on that day, otherwise the habit itself
                        val version = versions
                            .filter {
                                // Dates are compared as strings. An empty `effective_to` leaves a
                                // version open-ended, and among matches the latest
                                // `effective_from` wins.
                                it.text("habit_id") == habit.text("id") &&
                                    it.text("effective_from") <= local &&
                                    (it.text("effective_to").isEmpty() || it.text("effective_to") >= local)
                            }
                            .maxByOrNull { it.text("effective_from") }
                            ?: habit
                        val rule = version.text("auto_rule_code")
                        // Steps count only for `steps_daily`, and sleep counts for any of the
                        // three sleep codes. The eligibility check is given a throwaway enabled
                        // reminder for the habit, not a stored one.
                        if ((metric == DailyMetric.STEPS && rule != "steps_daily") ||
                            (metric == DailyMetric.SLEEP && rule !in setOf("sleep_minutes_daily", "sleep_daily", "sleep_duration_daily")) ||
                            !HabitReminders.eligible(state, JSONObject().put("habit_id", habit.text("id")).put("enabled", true).put("only_if_incomplete", false), value.day)
                        ) return@forEach

                        // Read inside the loop, so each lookup reflects the table as it stands at
                        // that point.
                        val occurrences = tables.listRows("home_habit_occurrences")
                        val existing = occurrences.firstOrNull {
                            it.text("habit_id") == habit.text("id") && it.text("local_date") == local
                        }
                        // With no `target_value` the target is 1.0. A value of 0.5 then stays
                        // scheduled, while 1.0 or more counts as done.
                        val target = version.optDouble("target_value", 1.0)
                        val done = value.value >= target
                        // New occurrences get a stable name-based id per owner, habit and day
                        val record = existing ?: JSONObject()
                            .put("id", UUID.nameUUIDFromBytes("${beta.text("mobile_beta_id")}/auto/${habit.text("id")}/$local".toByteArray()).toString())
                            .put("created_at", Instant.now().toString())
                        // An existing record is updated field by field, so its id, `created_at`
                        // and any other fields survive. Both snapshots hold the whole version
                        // object, or the habit when no version matched.
                        record
                            .put("owner_id", beta.text("mobile_beta_id"))
                            .put("habit_id", habit.text("id"))
                            .put("local_date", local)
                            .put("source", "auto")
                            .put("schedule_type", version.text("schedule_type"))
                            .put("tracking_type", version.text("tracking_type"))
                            .put("value_numeric", value.value)
                            .put("target_value", target)
                            .put("status", if (done) "done" else "scheduled")
                            .put("schedule_snapshot", version)
                            .put("goal_snapshot", version)
                        // Missing the target clears `completed_at`. A first success stamps it, and
                        // later successful refreshes keep the original stamp.
                        if (!done) record.remove("completed_at")
                        if (done && record.text("completed_at").isEmpty()) record.put("completed_at", Instant.now().toString())
                        // Keyed by record id, so rerunning for the same habit and day replaces the
                        // row instead of adding one.
                        tables.mapAt("home_habit_occurrences").put(record.getString("id"), record)
                    }
                }
            }
        }
        // Falls back to an empty object, which yields empty arrays for every table.
        val updated = LocalBetaStore.read(c).optJSONObject("phone_tables") ?: JSONObject()
        HabitReminders.sync(
            c, "beta",
            updated.arrayRows("home_habits"), updated.arrayRows("home_habit_versions"),
            updated.arrayRows("home_habit_pauses"), updated.arrayRows("home_habit_occurrences"),
            updated.arrayRows("home_habit_reminders"),
        )
    }

    /**
     * Treats the value at `key` as a map of rows and returns its object values, skipping
     * non-objects. A missing key gives an empty list.
     */
    private fun JSONObject.listRows(key: String): List<JSONObject> =
        optJSONObject(key)?.let { map -> map.keys().asSequence().mapNotNull { map.optJSONObject(it) }.toList() }.orEmpty()

    private fun JSONObject.arrayRows(key: String): JSONArray = JSONArray(listRows(key))
}
