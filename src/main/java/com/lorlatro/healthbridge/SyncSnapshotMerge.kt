/*
 * Merges a snapshot into the stored profile data through LocalHealthStore, using the activity as
 * context, and returns the merged JSONObject.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class SyncSnapshotMerge(
    private val activity: HealthSettingsActivity,
    private val profile: String,
    private val snapshot: JSONObject,
) {
    operator fun invoke(): JSONObject = LocalHealthStore.merge(activity, profile, snapshot)
}
