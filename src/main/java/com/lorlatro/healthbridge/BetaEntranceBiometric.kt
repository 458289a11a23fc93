/*
 * Runs one biometric enroll or unlock attempt: it builds an operation on the IO dispatcher,
 * authenticates its cipher, and finishes on IO before refreshing methods or opening. After each
 * suspension a result is dropped once ticket no longer equals generation, the entrance is closed,
 * or the activity is below STARTED.
 */
package com.lorlatro.healthbridge

import android.os.CancellationSignal
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BetaEntrance.biometric(enroll: Boolean, ticket: Int, signal: CancellationSignal) {
    val aliasRef = Ref.ObjectRef<String?>()
    try {
        val operation = withContext(Dispatchers.IO) { biometricOperation(enroll) }
        // Only enrollment records an alias, and the finally block removes whatever alias aliasRef
        // still holds.
        if (enroll) aliasRef.element = operation.alias
        if (ticket != generation || closed) return
        // A null cipher ends the attempt without a notice.
        val cipher = authenticate(operation.cipher, signal) ?: return
        if (ticket != generation || closed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        withContext(Dispatchers.IO) { biometricFinish(operation, cipher, enroll, aliasRef) }
        if (ticket != generation || closed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        busy = false
        prompt = null
        if (enroll) refreshMethods() else onOpen()
    } catch (error: CancellationException) {
        // Rethrown so cancellation never shows the failure notice.
        throw error
    } catch (error: Exception) {
        if (ticket == generation && !closed) {
            notice("Отпечаток недоступен. Войдите по паролю, чтобы заново настроить быстрый вход.")
        }
    } finally {
        // Remove any key alias still held by this attempt
        aliasRef.element?.let { stale -> runCatching { BetaBiometric.remove(stale) } }
        // Only the current ticket resets busy and prompt, so a newer attempt keeps its state.
        if (ticket == generation) {
            busy = false
            prompt = null
        }
    }
}
