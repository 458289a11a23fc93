/*
 * Builds the phone's view of one home by combining a server snapshot (source) with a local journal
 * of additions, edits and marks, plus an optional health object. Each read method works out one
 * kind of day data: events, habits and their values, medications and intakes, task periods, mood,
 * weight and the daily card. Where the journal and the snapshot both hold a value, the journal is
 * generally checked first. Nothing is cached or changed, so every call works again from the held
 * objects. The companion chooses a weight from several sources through WeightPolicy and draws
 * random tarot cards. Before the class stand the JSON helpers (text returns an empty string for
 * a missing or null key) and date normalization used across the app.
 */
package com.lorlatro.healthbridge

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim()
fun JSONObject.list(key: String) = DailyTotals.rows(this, key)
/**
 * A missing array or map is created and put into the receiver, so later edits through the returned
 * object are kept in the receiver.
 */
fun JSONObject.items(key: String) = optJSONArray(key) ?: JSONArray().also { put(key, it) }
fun JSONObject.mapAt(key: String) = optJSONObject(key) ?: JSONObject().also { put(key, it) }
fun JSONObject.overlay(changes: JSONObject?): JSONObject {
    if (changes == null) return this
    // The string round-trip copies the receiver so it stays unchanged, and keys in changes
    // overwrite existing keys.
    val result = JSONObject(toString())
    changes.keys().forEach { result.put(it, changes.get(it)) }
    return result
}

/**
 * Accepts an ISO instant, converted to a date in zone, or a plain ISO date. Any other input gives
 * an empty string.
 */
fun dateOf(raw: String, zone: ZoneId = ZoneId.systemDefault()) = if (raw.isBlank()) "" else
    runCatching { Instant.parse(raw).atZone(zone).toLocalDate().toString() }
        .getOrElse { runCatching { LocalDate.parse(raw).toString() }.getOrDefault("") }

/**
 * The constructor values are only read; getters and methods read them again on each call, so a
 * change made to the journal object shows up in the next result.
 */
class PhoneModel(
    val source: HomeSnapshot,
    val journal: JSONObject,
    val health: JSONObject?,
    val beta: Boolean,
    val familyLogs: Map<String, JSONObject> = emptyMap()
) {
    /**
     * The journal nickname wins; the snapshot's own nickname is used only when the journal one is
     * blank.
     */
    val name: String
        get() = journal.text("nickname").ifBlank { source.me.text("nickname") }

    val child: Boolean
        get() = source.role == "child"

    /**
     * For cycle in beta, a sex field in the first app_settings profile decides it; otherwise the
     * journal's cycle_enabled flag decides. Outside beta, cycle needs the features flag and either
     * the adult role or a child with cycle permission. For example, a non-beta child with
     * features.cycle true but no cycle permission gets false. Tasks fall back to family, which is
     * always false in beta, so a beta non-child has no tasks. Unknown module names return true.
     */
    fun hasModule(module: String): Boolean = when (module) {
        "cycle" -> if (beta) {
            val betaProfile = source.rows("app_settings")
                .firstOrNull()
                ?.optJSONObject("settings")
                ?.optJSONObject("profile")
            if (betaProfile?.has("sex") == true) betaProfile.text("sex") == "female"
            else journal.optBoolean("cycle_enabled")
        } else {
            val features = source.me.optJSONObject("features")
            features?.optBoolean("cycle") == true &&
                (source.role == "adult" || (child && source.permissions.optBoolean("cycle")))
        }
        "quit" -> beta || source.role == "adult"
        "family" -> !beta && source.role == "adult" && source.data.keys.any { it.startsWith("view_family_") }
        "medications" -> beta || source.role == "adult" || (child && source.permissions.optBoolean("medications"))
        "tasks" -> child || hasModule("family")
        else -> true
    }

    /**
     * Snapshot rows are added first and journal rows after them, both keyed by id. A journal row
     * with the same id replaces the snapshot row but keeps its place in the linked map's order.
     * Rows whose id is empty are dropped. The edit for each id is applied over the row before
     * filtering, so an edit that sets hidden_local removes that row from the result.
     */
    fun combined(table: String, local: String, edits: String): List<JSONObject> {
        val editMap = journal.optJSONObject(edits)
        val map = linkedMapOf<String, JSONObject>()
        (source.rows(table) + list(journal, local)).forEach { row ->
            val id = row.text("id")
            if (id.isNotEmpty()) map[id] = overlay(row, editMap?.optJSONObject(id))
        }
        return map.values.filter { !it.optBoolean("hidden_local") }
    }

    /**
     * Rows without metadata pass all three checks, because each null-safe comparison with null
     * yields the passing value.
     */
    fun events(): List<JSONObject> = combined("calendar_events", "events", "event_edits").filter { row ->
        val metadata = row.optJSONObject("metadata")
        metadata?.optBoolean("hide_event_label") != true &&
            metadata?.text("display_mode") != "day_highlight" &&
            metadata?.text("health_data") != "menstruation_day"
    }

    fun eventsOn(day: LocalDate): List<JSONObject> =
        events().filter { occurs(it, day) }

    /**
     * The date comes from event_date, or from date when that is blank; an unparsable date never
     * occurs. Days before the base never match, and the base day always matches whatever the
     * repeat. A monthly event based on day 31 matches only months that have a 31st, and a yearly
     * event on the leap day matches only leap years.
     */
    fun occurs(row: JSONObject, day: LocalDate): Boolean {
        val base = runCatching { LocalDate.parse(row.text("event_date").ifBlank { row.text("date") }) }.getOrNull() ?: return false
        if (day < base) return false
        if (base == day) return true
        return when (row.text("repeat_local")) {
            "weekly" -> base.dayOfWeek == day.dayOfWeek
            "monthly" -> base.dayOfMonth == day.dayOfMonth
            "yearly" -> base.month == day.month && base.dayOfMonth == day.dayOfMonth
            else -> false
        }
    }

    /**
     * Dates are compared as ISO yyyy-MM-dd strings, which sort in the same order as the dates.
     * Pause windows include both ends, and a blank ends_on leaves the pause open-ended. Weekday
     * numbers follow DayOfWeek.value, so Monday is 1 and Sunday is 7. A weekdays schedule with no
     * array matches every day.
     */
    fun habits(day: LocalDate): List<JSONObject> {
        val iso = day.toString()
        return combined("home_habits", "habits", "habit_edits").filter { habit ->
            habit.text("status") !in setOf("archived", "closed", "paused") &&
                (habit.text("started_on").isBlank() || habit.text("started_on") <= iso) &&
                source.rows("home_habit_pauses").none {
                    it.text("habit_id") == habit.text("id") &&
                        it.text("starts_on") <= iso &&
                        (it.text("ends_on").isBlank() || it.text("ends_on") >= iso)
                } &&
                run {
                    // The schedule is taken from the version in force on that day, so a schedule
                    // change does not affect days before it took effect.
                    val version = habitVersion(habit, day)
                    val weekdays = version.optJSONArray("weekdays")
                    version.text("schedule_type") != "weekdays" ||
                        weekdays == null ||
                        (0 until weekdays.length()).any { weekdays.optInt(it) == day.dayOfWeek.value }
                }
        }
    }

    /**
     * Among this habit's versions whose window includes the day, the one with the latest
     * effective_from wins. When no version covers the day, the habit row itself serves as the
     * schedule.
     */
    fun habitVersion(habit: JSONObject, day: LocalDate): JSONObject {
        val iso = day.toString()
        return source.rows("home_habit_versions")
            .filter { it.text("habit_id") == habit.text("id") }
            .filter { it.text("effective_from") <= iso && (it.text("effective_to").isBlank() || it.text("effective_to") >= iso) }
            .maxByOrNull { it.text("effective_from") } ?: habit
    }

    /**
     * Order of precedence: a journal mark under the key made of the habit id, a bar and the date;
     * then a snapshot occurrence; then the habit's done_date. A journal mark wins even when its
     * value is 0, so a local unmark overrides a server completion.
     */
    fun habitValue(habit: JSONObject, day: LocalDate): Double {
        val key = "${habit.text("id")}|$day"
        val local = journal.optJSONObject("habit_marks")
        if (local?.has(key) == true) return local.optDouble(key, 0.0)
        val occurrence = source.rows("home_habit_occurrences")
            .firstOrNull { it.text("habit_id") == habit.text("id") && it.text("local_date") == day.toString() }
        if (occurrence != null) {
            // Any stored number, even 0, takes precedence over the status; only a null value falls
            // through to the done or completed check.
            if (!occurrence.isNull("value_numeric")) return occurrence.optDouble("value_numeric", 0.0)
            return if (occurrence.text("status") in setOf("done", "completed")) 1.0 else 0.0
        }
        return if (habit.text("done_date") == day.toString()) 1.0 else 0.0
    }

    /**
     * A medication with no active field counts as active. Start and end dates both include the
     * given day.
     */
    fun activeMeds(day: LocalDate): List<JSONObject> {
        val iso = day.toString()
        return combined("medications", "local_medications", "med_edits").filter {
            it.optBoolean("active", true) &&
                (it.text("started_on").isBlank() || it.text("started_on") <= iso) &&
                (it.text("ended_on").isBlank() || it.text("ended_on") >= iso)
        }
    }

    /**
     * Unlike combined, snapshot and journal intakes are not merged by id; they are only filtered.
     * The cancelled_intakes map hides an intake by its id.
     */
    fun intakes(medication: String, day: LocalDate): List<JSONObject> =
        (source.rows("medication_intakes") + list(journal, "local_intakes"))
            .filter {
                it.text("medication_id") == medication &&
                    it.text("status") == "taken" &&
                    dateOf(it.text("taken_at")) == day.toString() &&
                    journal.optJSONObject("cancelled_intakes")?.optBoolean(it.text("id")) != true
            }

    /**
     * start is the first day of the counting window, and required is how many completions that
     * window needs.
     */
    data class TaskPeriod(val start: LocalDate, val required: Int)

    /**
     * Returns null when the task is not active, its schedule is deleted, or the day falls outside
     * start_date and end_date. It also returns null when the schedule kind does not cover the day
     * or is unknown. Daily kinds return the day itself with the per-day count. Weekly kinds go
     * back to Monday: on a Thursday, dayOfWeek.value is 4, so the start is 3 days earlier.
     */
    fun period(task: JSONObject, day: LocalDate): TaskPeriod? {
        val iso = day.toString()
        val schedule = task.optJSONObject("schedule") ?: JSONObject()
        if (task.text("status") != "active" || schedule.text("deleted_at").isNotBlank() ||
            task.text("start_date") > iso || (task.text("end_date").isNotEmpty() && task.text("end_date") < iso)
        ) return null
        /**
         * A missing, zero or negative per-day count becomes 1.
         */
        val per = task.optInt("required_count_per_day", 1).coerceAtLeast(1)
        return when (task.text("schedule_kind")) {
            "daily" -> TaskPeriod(day, per)
            "one_off" -> if (schedule.text("date").ifBlank { task.text("start_date") } == iso) TaskPeriod(day, per) else null
            "specific_dates" -> if ((schedule.optJSONArray("dates") ?: JSONArray()).let { a -> (0 until a.length()).any { a.optString(it) == iso } }) TaskPeriod(day, per) else null
            "weekdays" -> if ((schedule.optJSONArray("weekdays") ?: JSONArray()).let { a -> (0 until a.length()).any { a.optInt(it) == day.dayOfWeek.value } }) TaskPeriod(day, per) else null
            "weekly", "n_per_week" -> {
                // Weekly schedules are counted from the Monday of the given week.
                val start = day.minusDays((day.dayOfWeek.value - 1).toLong())
                // The weekly count is likewise at least 1, and it replaces the per-day count for
                // these kinds.
                TaskPeriod(start, schedule.optInt("required_per_week", 1).coerceAtLeast(1))
            }
            else -> null
        }
    }

    /**
     * The last matching journal mark wins, so the newest local entry for the day is used before
     * any snapshot row.
     */
    fun mood(day: LocalDate): JSONObject? =
        (list(journal, "mood_marks").lastOrNull { it.text("date") == day.toString() })
            ?: source.rows("home_daily_mood").firstOrNull { it.text("mood_date") == day.toString() }

    fun metric(metric: DailyMetric): List<DailyValue> = DailyTotals.history(metric, health, source.manifest, journal)

    /**
     * Uses the same companion routine that static callers use, so both always get the same choice
     * from the same objects.
     */
    fun weight() = weightOf(source.manifest, journal, health)

    /**
     * The legacy daily_cards map is read only until the journal's sync_legacy_migrated flag is
     * set.
     */
    fun dayCard(day: LocalDate): JSONObject? {
        if (!journal.optBoolean("sync_legacy_migrated")) {
            journal.optJSONObject("daily_cards")?.optJSONObject(day.toString())?.let { return it }
        }
        // The index must be within 0..77, the same range that cards draws from; an entry outside
        // that range falls through to the snapshot.
        journal.optJSONObject("tarot")?.takeIf {
            it.text("date") == day.toString() && it.optInt("index", -1) in 0..77
        }?.let { return it }
        // A snapshot row is reshaped into the same index and reversed form that the journal
        // entries use.
        return source.rows("tarot_daily_cards")
            .firstOrNull { it.text("card_date") == day.toString() && it.optInt("deck_index", -1) in 0..77 }
            ?.let { JSONObject().put("index", it.getInt("deck_index")).put("reversed", it.optBoolean("is_reversed")) }
    }

    companion object {
        /**
         * Shared by all card draws.
         */
        private val random = SecureRandom()

        /**
         * Collects candidates from the manifest, the account weight, health weight rows, the
         * journal's manual weights and mirrored measurements. WeightPolicy.choose then picks one
         * using the system time zone.
         */
        fun weightOf(manifest: JSONObject?, journal: JSONObject?, health: JSONObject?): WeightPolicy.Candidate? {
            val candidates = mutableListOf<WeightPolicy.Candidate>()
            fun add(raw: JSONObject?, key: String, confirmed: Boolean) {
                if (raw == null) return
                // getDouble and Instant.parse throw on a missing or malformed value; runCatching
                // then skips that single entry instead of failing the whole choice.
                runCatching { candidates += WeightPolicy.Candidate(raw.getDouble(key), Instant.parse(raw.getString("measured_at")), confirmed) }
            }
            add(manifest?.optJSONObject("weight"), "kg", manifest?.optJSONObject("weight")?.optBoolean("confirmed_manual") == true)
            add(health?.optJSONObject("account_weight"), "value_kg", health?.optJSONObject("account_weight")?.optBoolean("confirmed_manual") == true)
            DailyTotals.rows(health, "weights").forEach { add(it, "value_kg", false) }
            DailyTotals.rows(journal, "manual_weights").forEach { add(it, "kg", it.optBoolean("confirmed")) }
            // Later scopes override earlier ones; a non-object entry deletes the measurement.
            val mirror = linkedMapOf<String, JSONObject>()
            // sync_cloud is read before phone_tables, so for the same key the phone_tables entry
            // is the one kept.
            listOf("sync_cloud", "phone_tables").forEach { scope ->
                val section = journal?.optJSONObject(scope) ?: return@forEach
                val metrics = section.optJSONObject("health_measurements") ?: return@forEach
                metrics.keys().forEach { key ->
                    val row = metrics.optJSONObject(key)
                    if (row == null) mirror.remove(key) else mirror[key] = row
                }
            }
            mirror.values.filter { it.text("metric_code") == "weight_kg" }.forEach { row ->
                val metadata = row.optJSONObject("metadata")
                // A mirrored weight counts as confirmed only when it is verified and its metadata
                // source is one of the two manual sources.
                val confirmed = row.optBoolean("verified") &&
                    metadata != null &&
                    metadata.text("source") in setOf("home_os_manual", "user_reported_manual")
                add(row, "value_numeric", confirmed)
            }
            return WeightPolicy.choose(candidates, ZoneId.systemDefault())
        }

        // Draws distinct cards from the 78-card deck, each randomly reversed.
        fun cards(count: Int): JSONArray {
            // Any count outside 1..3 throws IllegalArgumentException.
            require(count in 1..3)
            // Each drawn index is removed from the pool, so the random bound shrinks from 78 to 77
            // to 76. No card can come up twice.
            return JSONArray((0..77).toMutableList().let { values ->
                (0 until count).map {
                    JSONObject()
                        .put("index", values.removeAt(random.nextInt(values.size)))
                        .put("reversed", random.nextBoolean())
                }
            })
        }
    }
}
