/*
 * Turns BiometricPrompt callbacks into the result of a suspended coroutine waiting for a Cipher:
 * success gives the authenticated cipher, a cancel gives null, and any other error gives an
 * exception.
 */
package com.lorlatro.healthbridge

import android.hardware.biometrics.BiometricPrompt
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class BetaEntranceAuthCallback internal constructor(private val pending: CancellableContinuation<Cipher?>) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // The result is null if the prompt carried no crypto object.
        if (pending.isActive) pending.resume(result.cryptoObject?.cipher)
    }

    override fun onAuthenticationError(code: Int, message: CharSequence) {
        // The isActive check makes a callback that arrives after the coroutine was resumed or
        // cancelled do nothing, instead of resuming it twice.
        if (!pending.isActive) return
        // A cancelled prompt yields no cipher instead of an error
        if (
            code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
            code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
        ) {
            pending.resume(null)
        } else {
            pending.resumeWithException(IllegalStateException(message.toString()))
        }
    }
}
