/*
 * Keeps one Health Connect snapshot per profile as a sealed JSON file in app-private storage,
 * named and scoped by the profile's hash, under a device key usable from the background worker.
 * merge folds a new read into the stored snapshot through HealthSnapshotMerge; appendManual adds
 * a confirmed manual daily entry; selectSources stores a metric's source order as JSON text under
 * source_policy, the form the reader writes and DailyTotals compares rows against. Every change
 * is a locked read, change and atomic write.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.io.File
import org.json.JSONObject

object LocalHealthStore {
    private const val NAME = "local_health"

    private fun file(c: Context, profile: String) =
        File(c.filesDir, "health-${SyncState.profileHash(profile)}.sealed")

    /** Null until the profile's first snapshot or entry is written. */
    @Synchronized
    fun read(c: Context, profile: String): JSONObject? {
        val file = file(c, profile)
        if (!file.exists()) return null
        return JSONObject(String(
            PersonalArchiveStore.openRecord(SyncState.profileHash(profile), NAME, file.readBytes()),
            Charsets.UTF_8
        ))
    }

    @Synchronized
    fun merge(c: Context, profile: String, json: JSONObject): JSONObject {
        val merged = HealthSnapshotMerge.merge(read(c, profile) ?: JSONObject(), json)
        save(c, profile, merged)
        return merged
    }

    /** Appends to manual_daily, which DailyTotals.history reads as confirmed manual values. */
    @Synchronized
    fun appendManual(c: Context, profile: String, entry: JSONObject) {
        val stored = read(c, profile) ?: JSONObject()
        stored.items("manual_daily").put(entry)
        save(c, profile, stored)
    }

    /** orderJson is a JSON array as text, e.g. ["com.sec.android.app.shealth","system"]. */
    @Synchronized
    fun selectSources(c: Context, profile: String, metric: String, orderJson: String) {
        val stored = read(c, profile) ?: JSONObject()
        stored.mapAt("source_policy").put(metric, orderJson)
        save(c, profile, stored)
    }

    private fun save(c: Context, profile: String, value: JSONObject) {
        replaceFile(
            file(c, profile),
            PersonalArchiveStore.protectRecord(
                SyncState.profileHash(profile), NAME, value.toString().toByteArray(Charsets.UTF_8)
            )
        )
    }
}
