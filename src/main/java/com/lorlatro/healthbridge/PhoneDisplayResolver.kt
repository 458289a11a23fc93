/*
 * Builds display data for the profile by resolving its stored journal together with the given identity
 * through PhonePresentation.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class PhoneDisplayResolver(
    private val activity: MobileHomeActivity,
    private val profile: String,
    private val identity: JSONObject
) {

    suspend fun execute() = PhonePresentation.resolve(PhoneRepository.journal(activity, profile), identity)
}
