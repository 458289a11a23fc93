/*
 * Runs task on the IO dispatcher, then passes its result to done or its exception to failure,
 * falling back to a generic notice. A result is dropped when ticket no longer equals generation or
 * the entrance is closed.
 */
package com.lorlatro.healthbridge

import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun BetaEntrance.work(ticket: Int, done: (Any?) -> Unit, failure: ((Exception) -> Unit)?, task: () -> Any?) {
    try {
        val result = withContext(Dispatchers.IO) { task() }
        if (ticket == generation && !closed) {
            busy = false
            // busy clears even when the activity is below STARTED and done is skipped.
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) done(result)
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation is never reported through failure.
        throw error
    } catch (error: Exception) {
        if (ticket == generation && !closed) {
            if (failure != null) failure(error) else notice("Не удалось выполнить действие. Попробуйте ещё раз или войдите по паролю.")
        }
    } finally {
        if (ticket == generation) busy = false
    }
}
