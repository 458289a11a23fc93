/*
 * Holds the small sync state of the app in a private preferences file: whether automatic Health
 * Connect sync is on, the last error shown in settings, and the time and issue flag of the last
 * successful sync. A success clears the stored error. profile names the profile that background
 * work and reminders belong to: "beta" while the local beta account exists in LocalBetaStore,
 * otherwise none. profileHash gives the fixed-length key used for per-profile files, caches and
 * record scopes.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.time.Instant

object SyncState {
    private const val PREFS = "sync_state"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * SHA-256 of the UTF-8 text as 64 lowercase hex digits, so the value is safe in file names
     * such as medical-<hash>.db.
     */
    fun profileHash(value: String): String = PersonalArchiveStore.sha256(value.toByteArray(Charsets.UTF_8))

    /**
     * The beta account is the only profile this build opens, so the profile follows the account
     * stored in LocalBetaStore: it holds with nothing open (worker, alarm) and ends when the
     * account is gone. A store that cannot be decrypted throws, as every other read of it does.
     */
    fun profile(c: Context): String? = if (BetaAccount.exists(c)) "beta" else null

    fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", false)

    fun setEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("enabled", value).apply()
    }

    fun lastError(c: Context): String? = prefs(c).getString("last_error", null)

    fun recordError(c: Context, message: String) {
        prefs(c).edit().putString("last_error", message).apply()
    }

    // A warning-free run and a run with warnings both count as success; only the flag differs.
    fun recordSuccess(c: Context, hadIssue: Boolean) {
        prefs(c).edit()
            .remove("last_error")
            .putString("last_success", Instant.now().toString())
            .putBoolean("had_issue", hadIssue)
            .apply()
    }
}
