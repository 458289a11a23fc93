/*
 * Signs in with the given login and secret through SupabaseApi backed by the activity's
 * TokenStore, returning the resulting string.
 */
package com.lorlatro.healthbridge

internal class SignInTokenFetch(
    private val activity: HealthSettingsActivity,
    private val login: String,
    private val secret: String,
) {
    operator fun invoke(): String = SupabaseApi(TokenStore(activity)).signIn(login, secret)
}
