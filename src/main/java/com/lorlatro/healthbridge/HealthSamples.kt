/*
 * Value types that a HealthSource hands to HealthConnectReader: a total tagged with the provider
 * and origin it came from, one page of weight samples with the token for the next page, and the
 * raw Samsung Health step records of one day. SamsungCurrentSteps turns those day records into the
 * step count of the part of the day read so far, or gives null so the caller falls back to the
 * filtered aggregate.
 */
package com.lorlatro.healthbridge

import java.time.Instant

/**
 * provider is "samsung_health" or "health_connect"; origin is the package name of the selected
 * source, or null when the total spans all origins ("system").
 */
data class SourcedHealthTotal<T>(val value: T, val provider: String, val origin: String? = null)

/** A null nextToken marks the last page. */
data class WeightPage(val records: List<WeightSample>, val nextToken: String?)

/** origin is the package name of the app that wrote the sample. */
data class WeightSample(val id: String, val time: Instant, val kg: Double, val origin: String)

data class SamsungStepSample(
    val id: String,
    val start: Instant,
    val end: Instant,
    val count: Long,
    val lastModified: Instant,
)

object SamsungCurrentSteps {
    /**
     * Counts the steps before [to] from the records of the day that runs from [from] to [dayEnd].
     * The caller reads today with to = now, and Samsung Health keeps rewriting the record that is
     * still open, so such a record may end after now but before the day's end.
     *
     * - A record seen more than once (same id) counts once, in its latest lastModified version.
     * - Records that start before to count whole, including one still open past to: its steps
     *   were taken before now. Records that start at or after to are not counted.
     * - Null, so the caller uses the plain aggregate, when there are no records, when a record
     *   reaches outside [from, dayEnd], or when two records overlap in time (the raw list cannot
     *   tell which copy is current).
     *
     * Example: records 00:00–09:00 with 4 000 steps and 09:00–24:00 with 1 200 steps, read at
     * 10:30, give 5 200.
     */
    fun total(samples: List<SamsungStepSample>, from: Instant, to: Instant, dayEnd: Instant): Long? {
        val latest = samples.groupBy { it.id }.values
            .map { versions -> versions.maxBy { it.lastModified } }
            .sortedBy { it.start }
        if (latest.isEmpty() || latest.any { it.start < from || it.end > dayEnd }) return null
        if (latest.zipWithNext().any { (a, b) -> b.start < a.end }) return null
        return latest.filter { it.start < to }.sumOf { it.count }
    }
}
