/*
 * Declares how health data is read from the platform: permission and availability checks, paged
 * weight reads, and step and sleep totals over an instant range. Implementations supply the raw
 * reads; the defaults wrap steps and sleep as source-tagged totals, report no origins and ignore
 * selection policy.
 */
package com.lorlatro.healthbridge

import java.time.Duration
import java.time.Instant

/** Platform boundary for reading health data. */
interface HealthSource {
    val availability: Int
    fun backgroundAvailable(): Boolean
    suspend fun granted(): Set<String>
    /**
     * The token continues a paged read; the returned WeightPage carries the rows.
     */
    suspend fun weights(from: Instant, to: Instant, token: String?): WeightPage
    suspend fun steps(from: Instant, to: Instant): Long?
    suspend fun sleep(from: Instant, to: Instant): Duration?
    /** Step total tagged with its source; by default [steps] attributed to "health_connect". */
    suspend fun preferredSteps(from: Instant, to: Instant): SourcedHealthTotal<Long>? =
        steps(from, to)?.let { SourcedHealthTotal(it, "health_connect") }

    /** Sleep total tagged with its source, in the same way as [preferredSteps]. */
    suspend fun preferredSleep(from: Instant, to: Instant): SourcedHealthTotal<Duration>? =
        sleep(from, to)?.let { SourcedHealthTotal(it, "health_connect") }

    suspend fun origins(): Map<String, Set<String>> = emptyMap()
    /**
     * The default does nothing, so implementations without source selection accept any policy.
     */
    fun configureSelection(policy: Map<String, List<String>>) = Unit
}
