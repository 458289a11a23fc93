/*
 * Holds one day's metric reading with its provenance flags, and formats it as a single display
 * line with the metric title, value, day and origin.
 */
package com.lorlatro.healthbridge

import java.time.Instant
import java.time.LocalDate

data class DailyValue(
    val day: LocalDate,
    val value: Int,
    val manual: Boolean,
    val recorded: Instant,
    val id: String,
    val origin: String,
    val samsung: Boolean = false,
    val selected: Boolean = false,
) {
    fun line(metric: DailyMetric): String {
        // Sleep values are minutes split into hours and remainder, so 135 shows as 2 hours and 15
        // minutes; other metrics append their unit.
        val display = if (metric == DailyMetric.SLEEP) {
            "${value / 60} ч ${value % 60} мин"
        } else {
            "$value ${metric.unit}"
        }
        return "${metric.title}: $display · $day · $origin"
    }
}
