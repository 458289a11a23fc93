/*
 * Builds the identity JSON for the session's profile from its local journal, using a fixed adult
 * role.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.util.UUID
import org.json.JSONObject

object PhoneIdentity {
    // Refreshing the identity is not supported; every call fails.
    fun refresh(c: Context, baseUrl: String, idToken: String): JSONObject = throw IllegalStateException("Check failed.")

    fun read(c: Context, profile: String): JSONObject {
        // Throws IllegalStateException unless profile is the session's current profile.
        check(PhoneSession.current(c) == profile)
        // If mobile_beta_id is blank, a new random UUID is created and stored in LocalBetaStore,
        // so later reads return the same id.
        val journal = PhoneRepository.journal(c, profile); val id = journal.text("mobile_beta_id").ifBlank { UUID.randomUUID().toString().also { value -> LocalBetaStore.edit(c) { it.put("mobile_beta_id", value) } } }
        return JSONObject().put("id", id).put("role", "adult").put("profile", JSONObject().put("nickname", journal.text("nickname")).put("features", JSONObject().put("cycle", journal.optBoolean("cycle_enabled"))))
    }
}
