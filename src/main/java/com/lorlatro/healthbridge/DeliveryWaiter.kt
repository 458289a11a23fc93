/*
 * Suspends until the deferred completes, rethrowing its failure if it completed exceptionally.
 */
package com.lorlatro.healthbridge

import kotlinx.coroutines.CompletableDeferred

internal class DeliveryWaiter(
    private val delivered: CompletableDeferred<Unit>
) {

    suspend fun execute() = delivered.await()
}
