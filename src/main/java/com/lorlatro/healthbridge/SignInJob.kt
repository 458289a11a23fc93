/*
 * Passes the base URL and optional ID token to PhoneIdentity.refresh and returns its JSON.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal suspend fun signInJob(
    activity: HealthSettingsActivity,
    baseUrl: String,
    googleIdToken: String?,
): JSONObject = PhoneIdentity.refresh(activity, baseUrl, googleIdToken.orEmpty())
