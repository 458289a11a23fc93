/*
 * Builds display data for p by resolving its stored journal together with the given identity
 * through PhonePresentation.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class PhoneDisplayResolver(
    private val activity: MobileHomeActivity,
    private val p: String,
    private val identity: JSONObject
) {

    suspend fun execute() = PhonePresentation.resolve(PhoneRepository.journal(activity, p), identity)
}
