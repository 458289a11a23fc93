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
    fun refresh(c: Context, p: String, id: String): JSONObject = throw IllegalStateException("Check failed.")

    fun read(c: Context, p: String): JSONObject {
        // Throws IllegalStateException unless p is the session's current profile.
        check(PhoneSession.current(c) == p)
        // If mobile_beta_id is blank, a new random UUID is created and stored in LocalBetaStore,
        // so later reads return the same id.
        val j = PhoneRepository.journal(c, p); val id = j.text("mobile_beta_id").ifBlank { UUID.randomUUID().toString().also { value -> LocalBetaStore.edit(c) { it.put("mobile_beta_id", value) } } }
        return JSONObject().put("id", id).put("role", "adult").put("profile", JSONObject().put("nickname", j.text("nickname")).put("features", JSONObject().put("cycle", j.optBoolean("cycle_enabled"))))
    }
}
