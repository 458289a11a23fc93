/*
 * Prepares a biometric operation: enrolment passes null, while the other path needs an unlocked
 * account with a stored biometric value and throws otherwise.
 */
package com.lorlatro.healthbridge

internal class BetaEntranceBiometricOperation(
    private val enroll: Boolean,
    private val entrance: BetaEntrance,
) {
    fun create(): BetaBiometric.Operation = BetaBiometric.prepare(
        if (enroll) null else {
            check(BetaAccount.access(entrance.activity)?.locked == false)
            requireNotNull(BetaAccount.biometric(entrance.activity))
        },
    )
}
