/*
 * Reads the stored identity for p through PhoneIdentity.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class PhoneIdentityReader(
    private val activity: MobileHomeActivity,
    private val p: String
) {

    suspend fun execute() = PhoneIdentity.read(activity, p)
}
