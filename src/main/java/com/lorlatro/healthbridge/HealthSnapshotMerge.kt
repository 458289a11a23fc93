/*
 * Combines a previously stored health snapshot with a newly read one into a new JSONObject,
 * leaving both inputs unmodified. Top-level fields are copied or replaced first. Then each metric
 * array is rebuilt as a keyed map: old rows are loaded and rows that the new read's coverage spans
 * but no longer returns are dropped. New rows are then stored or skipped by source priority and
 * stamped with a recorded_at time. The result is written back sorted by key.
 */
package com.lorlatro.healthbridge

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object HealthSnapshotMerge {
    fun merge(existing: JSONObject, incoming: JSONObject): JSONObject {
        // The toString round trip gives a deep copy, so later puts never touch existing; the
        // schema tag is always overwritten.
        val merged = JSONObject(existing.toString()).put("schema", "home_os.health_connect.local.v1")
        // Only replace collected_at and warnings when the incoming snapshot carries any metric.
        if (listOf("weights", "steps", "sleep").any { incoming.has(it) }) {
            // getString throws when a metric-bearing snapshot lacks collected_at, so such input
            // fails the whole merge.
            merged.put("collected_at", incoming.getString("collected_at"))
            merged.put("warnings", incoming.optJSONArray("warnings") ?: JSONArray())
        }
        if (incoming.has("timezone")) merged.put("timezone", incoming.get("timezone"))
        if (incoming.has("source_policy")) merged.put("source_policy", incoming.get("source_policy"))
        // Account-owned context is not "health data coverage". Replace it whenever the key is
        // present, including an explicit null clear.
        listOf("account_daily", "account_weight").forEach { if (incoming.has(it)) merged.put(it, incoming.get(it)) }
        // Each metric array is paired with the field that identifies a row: weights by id, steps
        // and sleep by date.
        listOf("weights" to "id", "steps" to "date", "sleep" to "date").forEach { (key, keyField) ->
            val byKey = linkedMapOf<String, JSONObject>()
            val oldRows = existing.optJSONArray(key) ?: JSONArray()
            for (i in 0 until oldRows.length()) {
                // Older rows without recorded_at inherit the stored snapshot's collected_at, or
                // JSON null if that is absent too.
                val row = JSONObject(oldRows.getJSONObject(i).toString())
                if (!row.has("recorded_at")) row.put("recorded_at", existing.opt("collected_at") ?: JSONObject.NULL)
                // When two old rows share a key, the later one wins.
                byKey[row.getString(keyField)] = row
            }
            val newRows = incoming.optJSONArray(key) ?: JSONArray()
            val newKeys = (0 until newRows.length()).map { newRows.getJSONObject(it).getString(keyField) }.toSet()
            val coverage = incoming.optJSONObject("read_coverage")
            // Steps and sleep coverage is a list of keys; when none is given the set is empty, so
            // no old row of that metric is dropped.
            val covered = coverage?.optJSONArray(key)?.let { days -> (0 until days.length()).map { days.getString(it) }.toSet() }
                ?: emptySet<String>()
            // Weight coverage is an instant range, not a day list.
            val isWeightKey = key == "weights"
            // A missing or unparsable bound becomes null, and then no weight row counts as
            // covered.
            val coverageStart = coverage?.optJSONObject(key)?.optString("from")?.let {
                runCatching { Instant.parse(it) }.getOrNull()
            }
            val coverageEnd = coverage?.optJSONObject(key)?.optString("to")?.let {
                runCatching { Instant.parse(it) }.getOrNull()
            }
            // Rows inside the read coverage that the new read no longer returns are dropped;
            // rows outside the coverage are kept.
            byKey.entries.removeAll { (id, row) ->
                val weightAt = if (key == "weights")
                    runCatching { Instant.parse(row.optString("measured_at")) }.getOrNull()
                else
                    null
                // The range includes from and excludes to, so a weight measured exactly at to
                // stays outside and is kept.
                val isCovered = if (key == "weights") {
                    weightAt != null && coverageStart != null && coverageEnd != null &&
                        !weightAt.isBefore(coverageStart) && weightAt.isBefore(coverageEnd)
                } else covered.contains(id)
                // Example: coverage lists days D1 and D2 and the read returns only D1, so the old
                // D2 row is removed while an old D3 row survives.
                isCovered && id !in newKeys
            }
            val freshRows = JSONArray()
            for (i in 0 until newRows.length()) {
                val row = JSONObject(newRows.getJSONObject(i).toString())
                val id = row.getString(keyField)
                val oldRow = byKey[id]
                // Weights always replace. Outside the covered days, a row without a selection
                // never overwrites a Samsung row with a non-Samsung one.
                val shouldStore = isWeightKey || id in covered ||
                    !row.isNull("selection") || !HealthSourcePriority.isSamsung(oldRow) ||
                    HealthSourcePriority.isSamsung(row)
                // Skipped rows leave any old row for that key in place.
                if (!shouldStore) continue
                // An unchanged row keeps its earlier recorded time; a changed or new row is
                // stamped with this read's collected_at.
                val sameValue = oldRow != null && TerritorySyncPolicy.same(
                    mergeContent(oldRow),
                    mergeContent(row),
                )
                row.put(
                    "recorded_at",
                    if (sameValue) oldRow!!.opt("recorded_at") ?: JSONObject.NULL
                    else incoming.getString("collected_at"),
                )
                byKey[id] = row
            }
            // Output order is the lexicographic order of key strings, not the order of either
            // input.
            byKey.toSortedMap().values.forEach { freshRows.put(it) }
            merged.put(key, freshRows)
        }
        return merged
    }

    // Row content without recorded_at, so an unchanged row compares equal across reads.
    private fun mergeContent(row: JSONObject): JSONObject =
        JSONObject(row.toString()).apply { remove("recorded_at") }
}
