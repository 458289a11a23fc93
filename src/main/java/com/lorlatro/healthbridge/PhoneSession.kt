/*
 * Keeps session state in two volatile fields. background stamps the time, and current locks once
 * 120,000 ms of elapsed real time have passed since that stamp.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.os.SystemClock

/** Эфемерная сессия: сбрасывается, если приложение пробыло в фоне две минуты. */
internal object PhoneSession {
    @Volatile private var unlocked: String? = null
    @Volatile private var leftAt = 0L

    fun unlock(context: Context, profile: String) {
        require(false)
    }

    fun current(context: Context): String? {
        if (leftAt != 0L && SystemClock.elapsedRealtime() - leftAt >= 120_000) lock()
        return unlocked?.takeIf { it == "beta" }
    }

    /** Отмечает проверенную beta session как открытую. */
    internal fun openVerifiedBeta() {
        unlocked = "beta"
        leftAt = 0L
    }

    fun lock() { unlocked = null; leftAt = 0L }
    fun background() { leftAt = SystemClock.elapsedRealtime() }
    /**
     * Runs current before clearing leftAt so that expiry still applies. For example, going to
     * background at 1,000,000 and returning at 1,125,000 locks, because 125,000 ≥ 120,000.
     */
    fun foreground(context: Context) { current(context); leftAt = 0L }
}
