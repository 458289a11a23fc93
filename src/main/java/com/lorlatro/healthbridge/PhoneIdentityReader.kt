/*
 * Reads the stored identity for the profile through PhoneIdentity.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class PhoneIdentityReader(
    private val activity: MobileHomeActivity,
    private val profile: String
) {

    suspend fun execute() = PhoneIdentity.read(activity, profile)
}
