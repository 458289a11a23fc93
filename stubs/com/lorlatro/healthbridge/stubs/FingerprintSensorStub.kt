/*
 * Stands in for the phone's fingerprint sensor under Robolectric: a shadow of
 * android.hardware.biometrics.BiometricPrompt (register it with @Config(shadows = [...])). Its
 * authenticate keeps the prompt open with the CryptoObject it was given; the test then acts as the
 * user's finger: touch() succeeds with a result carrying that same CryptoObject (Robolectric's own
 * shadow returns none), reject() reports an unrecognised finger and leaves the prompt open,
 * pressCancel() taps the prompt's negative button, whose listener the app gave the builder. Cancelling the prompt's CancellationSignal closes it
 * with BIOMETRIC_ERROR_CANCELED, as the system does. enrol(context) makes BiometricManager report a
 * strong biometric ready, through Robolectric's ShadowBiometricManager.
 */
package com.lorlatro.healthbridge.stubs

import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers

@Implements(BiometricPrompt::class)
class FingerprintSensorStub {
    @RealObject private lateinit var real: BiometricPrompt

    private class Prompt(
        val prompt: BiometricPrompt,
        val crypto: BiometricPrompt.CryptoObject,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        val prompt = Prompt(real, crypto, executor, callback)
        open = prompt
        cancel.setOnCancelListener {
            if (open === prompt) {
                open = null
                executor.execute { callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Canceled") }
            }
        }
    }

    companion object {
        @Volatile private var open: Prompt? = null

        /** True while a prompt waits for a finger. */
        val showing: Boolean get() = open != null

        /** A recognised finger: the prompt closes with the CryptoObject it was given. */
        fun touch() = close().run {
            executor.execute {
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
                )
            }
        }

        /** An unrecognised finger: reported, the prompt stays open. */
        fun reject() = checkNotNull(open) { "No fingerprint prompt" }.run {
            executor.execute { callback.onAuthenticationFailed() }
        }

        /** The user taps the prompt's negative button: the prompt closes and its listener runs. */
        fun pressCancel() = close().run {
            val button = ReflectionHelpers.getField<Any>(prompt, "mNegativeButtonInfo")
            val listener = ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener")
            ReflectionHelpers.getField<Executor>(button, "executor")
                .execute { listener.onClick(null, DialogInterface.BUTTON_NEGATIVE) }
        }

        /** A finger is enrolled: BiometricManager.canAuthenticate(BIOMETRIC_STRONG) succeeds. */
        fun enrol(context: Context) {
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        }

        private fun close(): Prompt = checkNotNull(open) { "No fingerprint prompt" }.also { open = null }

        @Resetter
        @JvmStatic
        fun reset() {
            open = null
        }
    }
}
