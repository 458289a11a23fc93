/*
 * Loads the native screens' model for one profile, on the caller's thread (MainActivity.reload runs
 * it on IO). The snapshot is the passed base or the profile's stored one; the journal's sync_cloud
 * tables and phone_tables row edits are laid over it the way PhonePageData builds its model, so
 * rows the page wrote show on the native screens too. Local health data and family journals are
 * added as read.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal fun MainActivity.model(profile: String, base: HomeSnapshot?): PhoneModel {
    val snapshot = base ?: PhoneRepository.snapshot(this, profile)
    val journal = PhoneRepository.journal(this, profile)
    val data = snapshot.data.toMutableMap()
    // A sync_cloud table replaces the snapshot table as a whole; only shelves are taken.
    journal.optJSONObject("sync_cloud")?.let { cloud ->
        cloud.keys().forEach { name ->
            if (name in PhoneRepository.shelves) cloud.optJSONObject(name)?.let { table ->
                data[name] = table.keys().asSequence().mapNotNull { table.optJSONObject(it) }.toList()
            }
        }
    }
    // phone_tables holds per-row edits: an object upserts the row under that key, a JSON null
    // removes it.
    journal.optJSONObject("phone_tables")?.let { tables ->
        tables.keys().forEach { name ->
            if (name !in PhoneRepository.shelves) return@forEach
            val rows = data[name].orEmpty().associateBy { rowKey(name, it) }.toMutableMap()
            val stored = tables.getJSONObject(name)
            stored.keys().forEach { id -> stored.optJSONObject(id)?.let { rows[id] = it } ?: rows.remove(id) }
            data[name] = rows.values.toList()
        }
    }
    val merged = HomeSnapshot(snapshot.manifest, data)
    return PhoneModel(
        merged, journal, LocalHealthStore.read(this, profile), true,
        PhoneRepository.familyJournals(this, profile, merged),
    )
}

/** The row key PhonePageData uses for these tables. */
private fun rowKey(name: String, row: JSONObject) = when (name) {
    "home_daily_mood" -> row.text("mood_date")
    "app_settings" -> row.text("owner_id")
    "quit_profile" -> row.text("owner_id")
    "app_state" -> row.text("app_id")
    else -> row.text("id")
}
