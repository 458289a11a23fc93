/*
 * Cancels the held CancellationSignal whenever it is invoked, and ignores the throwable it is
 * given.
 */
package com.lorlatro.healthbridge

import android.os.CancellationSignal

internal class BetaEntranceAuthenticateCancel(
    private val signal: CancellationSignal,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        signal.cancel()
    }
}
