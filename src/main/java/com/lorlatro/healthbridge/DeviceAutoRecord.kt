/*
 * Finds pending local sleep-session changes that already match the cloud copy and acknowledges
 * them instead of re-sending them. same compares a phone row with a cloud row under table-specific
 * rules. repairSleepQueue walks the pending journal and keeps only day-keyed sleep operations. It
 * requires same plus equal remaining content from extra, records both rows, then acknowledges. It
 * mutates db in place.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

object DeviceAutoRecord {
    /**
     * Both rows must exist, share owner and Samsung status, and carry metadata; a missing metadata
     * object makes the whole call return false.
     */
    fun same(table: String, local: JSONObject?, site: JSONObject?): Boolean {
        return local != null && site != null && text(local, "owner_id") == text(site, "owner_id") &&
            HealthSourcePriority.isSamsung(local) == HealthSourcePriority.isSamsung(site) &&
            (local.optJSONObject("metadata") ?: return false).let { localMeta ->
                (site.optJSONObject("metadata") ?: return false).let { siteMeta ->
                    if (table == "sleep_sessions") {
                        // Missing minutes read as NaN, which never equals itself, so sleep rows
                        // without minutes never match.
                        text(localMeta, "source") == "health_connect_aggregate" && text(siteMeta, "source") == "health_connect_aggregate" &&
                            text(localMeta, "local_date").isNotBlank() && text(localMeta, "local_date") == text(siteMeta, "local_date") && text(localMeta, "timezone") == text(siteMeta, "timezone") &&
                            local.optDouble("sleep_minutes", Double.NaN) == site.optDouble("sleep_minutes", Double.NaN)
                    } else {
                        // Any table other than these two never matches; activity rows need the
                        // same nonblank date, equal steps and both step sources in the allowed
                        // pair.
                        table == "activity_daily_summaries" && text(local, "activity_date").isNotBlank() && text(local, "activity_date") == text(site, "activity_date") &&
                            local.optDouble("step_count", Double.NaN) == site.optDouble("step_count", Double.NaN) &&
                            setOf("health_connect", "samsung_health").contains(text(localMeta, "step_source")) && setOf("health_connect", "samsung_health").contains(text(siteMeta, "step_source"))
                    }
                }
            }
    }

    fun repairSleepQueue(db: JSONObject, user: String): Int {
        var repaired = 0
        // Loops over a snapshot of the pending operations taken before any are acknowledged.
        for (op in DeviceSyncJournal.pending(db).toList()) {
            if (text(op, "dataset") != "sleep_sessions") continue
            val local = op.optJSONObject("after") ?: continue
            val day = local.optJSONObject("metadata")?.let { text(it, "local_date") }.orEmpty()
            val key = text(op, "key")
            // The day must have four-two-two digit form, and the key must equal the stable id
            // built from user and day.
            if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(day) || key != DeviceSyncMigration.stable("$user/hc-sleep/$day") || text(local, "id") != key || text(local, "owner_id") != user) continue
            val sessions = db.optJSONObject("sync_cloud")?.optJSONObject("sleep_sessions") ?: continue
            val site = sessions.optJSONObject(key) ?: continue
            // Rows tied to an import, or differing in any field that extra keeps, stay pending.
            if (text(site, "id") != key || text(site, "owner_id") != user || !local.isNull("source_import_id") || !site.isNull("source_import_id") ||
                !same("sleep_sessions", local, site) || !TerritorySyncPolicy.same(extra(local), extra(site))
            ) continue
            // Deep copies of both rows are stored under the operation id before acknowledgement
            // changes the journal.
            mapAt(db, "sync_sleep_format_recovery").put(op.getString("id"), JSONObject().put("phone", JSONObject(local.toString())).put("site", JSONObject(site.toString())))
            // The count rises only when acknowledge reports success.
            if (DeviceSyncJournal.acknowledge(db, op, JSONObject().put("status", "same").put("row", site))) repaired++
        }
        return repaired
    }

    // Drops identity, timing and transport fields and null values so only the remaining content is compared.
    private fun extra(row: JSONObject): JSONObject {
        // The row is copied through its text form, so removals leave the caller's row untouched.
        val out = JSONObject(row.toString())
        listOf("id", "owner_id", "started_at", "ended_at", "sleep_minutes", "created_at", "updated_at", "source_import_id").forEach(out::remove)
        val meta = out.optJSONObject("metadata") ?: JSONObject()
        listOf("source", "local_date", "timezone", "collected_at", "data_provider", "data_origin", "transport").forEach(meta::remove)
        out.put("metadata", meta)
        // Null-valued keys count as absent, so a row holding only a null note equals an empty one.
        for (k in out.keys().asSequence().toList()) if (out.isNull(k)) out.remove(k)
        return out
    }
}
