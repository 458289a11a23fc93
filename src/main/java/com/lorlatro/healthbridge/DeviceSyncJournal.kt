/*
 * Records phone-side edits to JSON tables as outbox operations and reconciles them with server
 * results, all by mutating one shared db JSONObject in place. capture diffs two snapshots and
 * calls queue for each changed row. wire prepares a queued op for sending by rewriting keys
 * through the alias map and through content matches in sync_cloud. acknowledge applies the
 * server's answer, moving rows from phone_tables into sync_cloud and recording key aliases.
 * Conflicted ops stay in the outbox until resolve either re-queues the phone version against the
 * remote baseline or accepts the remote row.
 */
package com.lorlatro.healthbridge

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object DeviceSyncJournal {
    /**
     * Datasets that can be queued; the order here is also the order in which capture and pending
     * walk the outbox.
     */
    val tables = listOf(
        "medical_documents", "lab_results", "app_settings", "calendar_events", "calendar_plans",
        "home_habits", "home_habit_versions", "home_habit_pauses", "home_habit_reminders", "home_habit_occurrences",
        "medications", "medication_intakes", "cycle_periods", "cycle_symptoms", "health_measurements",
        "sleep_sessions", "blood_pressure_readings", "health_events", "home_daily_mood", "tarot_daily_cards",
        "medical_entries", "activity_daily_summaries", "home_child_tasks", "app_state",
        "quit_profile", "quit_sessions", "craving_events", "nicotine_events",
    )
    /**
     * Top-level db sections compared whole in capture; a change only stamps a time in
     * legacy_edit_times and is never queued as a row op.
     */
    val legacySections = listOf(
        "profile_overrides", "nickname", "appearance", "cycle_enabled", "events", "event_edits",
        "habits", "habit_edits", "habit_marks", "local_medications", "med_edits", "local_intakes",
        "cancelled_intakes", "local_periods", "manual_weights", "mood_marks", "daily_cards",
        "tarot", "metrics",
    )

    /**
     * Compares deep copies with updated_at removed, so the caller's objects are never mutated and
     * a timestamp-only change counts as the same record.
     */
    fun sameRecord(a: JSONObject?, b: JSONObject?) = TerritorySyncPolicy.same(copyWithoutUpdatedAt(a), copyWithoutUpdatedAt(b))

    private fun copyWithoutUpdatedAt(record: JSONObject?): JSONObject? {
        val copy = record?.let { JSONObject(it.toString()) } ?: return null
        copy.remove("updated_at")
        return copy
    }

    /**
     * A null left side is never equal; otherwise sizes must match and every row of b must match
     * left's row under the same key, ignoring updated_at.
     */
    fun sameRows(a: JSONObject?, b: JSONObject): Boolean {
        val left = a ?: return false
        return left.length() == b.length() && b.keys().asSequence().all { sameRecord(left.optJSONObject(it), b.optJSONObject(it)) }
    }

    /**
     * optString yields an empty key when the field is missing, which acknowledge rejects for a
     * returned row.
     */
    fun key(table: String, row: JSONObject): String =
        when (table) {
            "home_daily_mood" -> row.optString("mood_date")
            "app_settings" -> row.optString("owner_id")
            "quit_profile" -> row.optString("owner_id")
            "app_state" -> row.optString("app_id")
            else -> row.optString("id")
        }

    /**
     * Some app_state keys stay device-only: for example "calendar:device-note:x" or
     * "quit:campaign" is never queued even though app_state is listed.
     */
    fun eligible(table: String, key: String) =
        table in tables && !(table == "app_state" && (
            key == "quit:campaign" || key.startsWith("calendar:device-note:") || key.startsWith("calendar:wellbeing-marks:")))

    // Content-based identity used to match a phone row with an already synced cloud row.
    private fun naturalKey(table: String, r: JSONObject): String? = when (table) {
        "medical_documents" -> text(r, "file_sha256").ifBlank { null }
        "home_habit_versions" -> "${text(r, "habit_id")}/${text(r, "effective_from")}"
        "home_habit_pauses" -> "${text(r, "habit_id")}/${text(r, "starts_on")}"
        "home_habit_occurrences" -> "${text(r, "habit_id")}/${text(r, "local_date")}"
        "home_habit_reminders" -> "${text(r, "habit_id")}/${text(r, "reminder_time").take(5)}"
        "cycle_periods" -> text(r, "start_date")
        "tarot_daily_cards" -> text(r, "card_date")
        "activity_daily_summaries" -> text(r, "activity_date")
        "lab_results" -> listOf("document_id", "source_page", "analyte_name_raw", "value_numeric", "value_text", "unit_raw", "source_text")
            .joinToString("|") { r.opt(it)?.toString().orEmpty() }
        else -> null
    }

    /**
     * Works on a copy of op; a deletion (no after) is returned unrewritten. It rewrites
     * parent-reference fields through aliases, then the op's own key, then adopts the key of a
     * cloud row with the same natural key, so the server updates that row instead of creating a
     * duplicate.
     */
    fun wire(db: JSONObject, op: JSONObject): JSONObject {
        val out = JSONObject(op.toString())
        val table = out.getString("dataset")
        val after = out.optJSONObject("after") ?: return out

        val aliases = db.optJSONObject("sync_key_aliases")
        for (section in listOf("before", "after")) {
            val row = out.optJSONObject(section) ?: continue
            // Example: habit_id "local-1" with sync_key_aliases.home_habits {"local-1":"srv-9"}
            // becomes "srv-9"; a blank lookup leaves the field unchanged.
            mapOf("habit_id" to "home_habits", "schedule_version_id" to "home_habit_versions", "medication_id" to "medications", "document_id" to "medical_documents").forEach { (field, parent) ->
                aliases?.optJSONObject(parent)?.let { text(it, text(row, field)) }?.takeIf { it.isNotBlank() }?.let { row.put(field, it) }
            }
        }
        // The op's key and the row ids in both sections are kept equal whenever the key is
        // rewritten.
        aliases?.optJSONObject(table)?.let { text(it, out.getString("key")) }?.takeIf { it.isNotBlank() }?.let { key ->
            out.put("key", key)
            after.put("id", key)
            out.optJSONObject("before")?.put("id", key)
        }

        // Tables without a natural key, or rows whose natural key is blank, skip content matching.
        val wanted = naturalKey(table, after)?.takeIf { it.isNotBlank() } ?: return out
        val match = db.optJSONObject("sync_cloud")?.optJSONObject(table)
            ?.keys()?.asSequence()
            ?.mapNotNull { db.optJSONObject("sync_cloud")?.optJSONObject(table)?.optJSONObject(it) }
            ?.firstOrNull { naturalKey(table, it) == wanted } ?: return out
        // The matched cloud row supplies the key, e.g. a cycle_periods row with the same
        // start_date as the phone row.
        val key = key(table, match)
        if (key != out.getString("key")) {
            out.put("key", key)
            after.put("id", key)
            out.optJSONObject("before")?.put("id", key)
        }
        return out
    }

    /**
     * Holds one op per table and key: a newer edit replaces the older op but keeps its before, so
     * edits A→B then B→C send before A, after C. Each replacement gets a fresh id, so acknowledge
     * rejects a late answer for the replaced op.
     */
    fun queue(db: JSONObject, table: String, key: String, before: JSONObject?, after: JSONObject?, at: String?) {
        // Measurements flagged diary_local in metadata on either side are never queued.
        if (table == "health_measurements" && listOf(before, after).any { it?.optJSONObject("metadata")?.optBoolean("diary_local") == true }) return
        if (!eligible(table, key) || TerritorySyncPolicy.same(before, after)) return
        val ops = mapAt(mapAt(db, "sync_outbox"), table)
        val existing = ops.optJSONObject(key)
        // A later edit that brings the row back to the queued op's before leaves nothing to send.
        if (existing != null && TerritorySyncPolicy.same(existing.optJSONObject("before"), after)) { ops.remove(key); return }
        ops.put(key, JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("key", key)
            .put("dataset", table)
            .put("before", if (existing != null) existing.opt("before") ?: JSONObject.NULL else before ?: JSONObject.NULL)
            .put("after", after ?: JSONObject.NULL)
            .put("edited_at", at ?: JSONObject.NULL))
        mapAt(db, "device_sync").put("status", "pending")
    }

    /**
     * Queues into after, the new snapshot. The key union covers inserts (old missing), deletes
     * (new missing) and updates; legacy sections are compared by string form and only get an edit
     * time.
     */
    fun capture(before: JSONObject, after: JSONObject, at: String = Instant.now().toString()) {
        val oldTables = before.optJSONObject("phone_tables") ?: JSONObject()
        val newTables = after.optJSONObject("phone_tables") ?: JSONObject()
        tables.forEach { table ->
            val old = oldTables.optJSONObject(table) ?: JSONObject()
            val new = newTables.optJSONObject(table) ?: JSONObject()
            (old.keys().asSequence() + new.keys().asSequence()).toSet().forEach { key ->
                if (!TerritorySyncPolicy.same(old.optJSONObject(key), new.optJSONObject(key))) {
                    queue(after, table, key, old.optJSONObject(key), new.optJSONObject(key), at)
                }
            }
        }
        legacySections.forEach { section ->
            if (before.opt(section)?.toString() != after.opt(section)?.toString()) {
                mapAt(after, "legacy_edit_times").put(section, at)
            }
        }
    }

    /**
     * Returns true only when the stored op with the same id was applied; a missing or replaced op
     * and a conflict return false.
     */
    fun acknowledge(db: JSONObject, op: JSONObject, result: JSONObject): Boolean {
        val table = op.getString("dataset")
        val key = op.getString("key")
        val stored = db.optJSONObject("sync_outbox")?.optJSONObject(table)?.optJSONObject(key) ?: return false
        if (stored.optString("id") != op.optString("id")) return false
        val status = result.optString("status")
        val row = result.opt("row")
        // Validation runs before any mutation, so an unknown status or a row without a key throws
        // and leaves db untouched.
        require(status in setOf("same", "applied", "conflict")) { "Unknown sync status" }
        require(row == JSONObject.NULL || row is JSONObject && key(table, row).isNotBlank()) { "Missing or invalid sync row" }
        // The op stays in the outbox with the remote row and time, which is what conflicts and
        // resolve read.
        if (status == "conflict") {
            stored.put("conflict", true)
            stored.put("remote", result.opt("row") ?: JSONObject.NULL)
            stored.put("remote_time", result.opt("edited_at") ?: JSONObject.NULL)
            return false
        }
        // The phone version and the server row are saved before the phone row is discarded.
        backup(db, table, key, op.optJSONObject("after"), result.optJSONObject("row"))
        val cloud = mapAt(mapAt(db, "sync_cloud"), table)
        // The row is re-stored under its own key, which may differ from the op key; a NULL row
        // leaves no cloud entry.
        cloud.remove(key)
        result.optJSONObject("row")?.let { cloud.put(key(table, it), it) }
        // The phone copy is dropped because sync_cloud now holds the accepted state.
        mapAt(mapAt(db, "phone_tables"), table).remove(key)
        mapAt(mapAt(db, "sync_outbox"), table).remove(key)

        // The server assigned a different key: remember the alias and repoint references to it.
        val newKey = result.optJSONObject("row")?.let { key(table, it) }
        if (newKey != null && newKey != key) {
            mapAt(mapAt(db, "sync_key_aliases"), table).put(key, newKey)
            // Queued ops that still reference the old key in a parent field are repointed to the
            // new key.
            pending(db).forEach { waiting ->
                listOf("before", "after").forEach { section ->
                    val waitingRow = waiting.optJSONObject(section) ?: return@forEach
                    listOf("habit_id", "schedule_version_id", "medication_id", "document_id").forEach { field ->
                        if (waitingRow.optString(field) == key) waitingRow.put(field, newKey)
                    }
                }
            }
            // Unsent phone rows are repointed too, so a later capture diff produces ops with the
            // new key.
            tables.forEach { waitingTable ->
                val rows = db.optJSONObject("phone_tables")?.optJSONObject(waitingTable) ?: return@forEach
                rows.keys().asSequence().mapNotNull(rows::optJSONObject).forEach { waitingRow ->
                    listOf("habit_id", "schedule_version_id", "medication_id", "document_id").forEach { field ->
                        if (waitingRow.optString(field) == key) waitingRow.put(field, newKey)
                    }
                }
            }
        }
        return true
    }

    // Keeps the most recent 200 overwritten phone/site pairs.
    fun backup(db: JSONObject, table: String, key: String, local: JSONObject?, remote: JSONObject?) {
        // Identical pairs are skipped, so nothing is lost when nothing differs.
        if (TerritorySyncPolicy.same(local, remote)) return
        // takeLast(199) plus the new entry gives at most 200, dropping the oldest first.
        db.put("sync_recovery", JSONArray(list(db, "sync_recovery").takeLast(199) + JSONObject()
            .put("dataset", table)
            .put("key", key)
            .put("at", Instant.now().toString())
            .put("phone", local ?: JSONObject.NULL)
            .put("site", remote ?: JSONObject.NULL)))
    }

    /**
     * Flattens every table's ops in tables order; the returned objects are the stored ones, so
     * edits to them change the outbox.
     */
    fun pending(db: JSONObject) = tables.flatMap { table ->
        val ops = db.optJSONObject("sync_outbox")?.optJSONObject(table) ?: JSONObject()
        ops.keys().asSequence().mapNotNull(ops::optJSONObject).toList()
    }

    /**
     * Read-only view of conflicted ops, pairing the phone's after with the remote row and both
     * edit times.
     */
    fun conflicts(db: JSONObject) = JSONArray(pending(db)
        .filter { it.optBoolean("conflict") }
        .map {
            JSONObject()
                .put("id", it.getString("id"))
                .put("dataset", it.getString("dataset"))
                .put("key", it.getString("key"))
                .put("phone", it.opt("after") ?: JSONObject.NULL)
                .put("site", it.opt("remote") ?: JSONObject.NULL)
                .put("phone_time", it.opt("edited_at") ?: JSONObject.NULL)
                .put("site_time", it.opt("remote_time") ?: JSONObject.NULL)
        })

    /**
     * Throws when no conflicted op has this id, e.g. one already resolved. Keeping the phone
     * version re-queues it with the remote row as its new before; keeping the site version
     * acknowledges the remote row as "same", which stores it in sync_cloud and clears the phone
     * row and the op.
     */
    fun resolve(db: JSONObject, id: String, phone: Boolean) {
        val op = pending(db).firstOrNull { it.getString("id") == id && it.optBoolean("conflict") }
            ?: throw IllegalStateException("Запись изменилась. Обновите список.")
        if (phone) {
            backup(db, op.getString("dataset"), op.getString("key"), op.optJSONObject("after"), op.optJSONObject("remote"))
            // A new id makes any answer still in flight for the conflicted attempt fail
            // acknowledge's id check.
            op.put("id", UUID.randomUUID().toString())
                .put("before", op.opt("remote") ?: JSONObject.NULL)
                .put("edited_at", Instant.now().toString())
            op.remove("conflict")
            op.remove("remote")
        } else {
            acknowledge(db, op, JSONObject().put("status", "same").put("row", op.opt("remote") ?: JSONObject.NULL))
        }
    }
}
