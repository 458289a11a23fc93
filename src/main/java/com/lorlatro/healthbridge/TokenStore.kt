/*
 * Keeps the account's AuthTokens and the address of the account service they belong to in a
 * private preferences file. The constructor only looks up the preferences, so it is cheap enough
 * to build on every page open. base_url is the setting that points SupabaseApi at its server; with
 * no address or no stored access token the account counts as absent.
 */
package com.lorlatro.healthbridge

import android.content.Context

class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("auth_tokens", Context.MODE_PRIVATE)

    /** The service's https address, the base of every SupabaseApi path; blank counts as unset. */
    fun baseUrl(): String? = prefs.getString("base_url", null)?.takeIf { it.isNotBlank() }

    fun read(): AuthTokens? {
        val access = prefs.getString("access_token", null) ?: return null
        return AuthTokens(
            access,
            prefs.getString("refresh_token", null).orEmpty(),
            prefs.getLong("expires_at", 0),
        )
    }

    fun save(tokens: AuthTokens) {
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("refresh_token", tokens.refreshToken)
            .putLong("expires_at", tokens.expiresAtEpochSeconds)
            .apply()
    }
}
