/*
 * Completes a biometric operation with the confirmed cipher. When enrolling, it stores the value
 * that comes back as the account's biometric and clears the temporary alias; otherwise it only
 * checks that the account is unlocked.
 */
package com.lorlatro.healthbridge

import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

internal class BetaEntranceBiometricFinish(
    private val operation: BetaBiometric.Operation,
    private val confirmed: Cipher,
    private val enroll: Boolean,
    private val entrance: BetaEntrance,
    private val temporaryAlias: Ref.ObjectRef<String?>,
) {
    suspend fun finish() {
        val value = BetaBiometric.finish(operation, confirmed)
        if (enroll) {
            // Throws if finishing gave null during enrolment.
            BetaAccount.setBiometric(entrance.activity, requireNotNull(value))
            temporaryAlias.element = null
        } else {
            // Throws IllegalStateException if there is no account or it is still locked.
            check(BetaAccount.access(entrance.activity)?.locked == false)
        }
    }
}
