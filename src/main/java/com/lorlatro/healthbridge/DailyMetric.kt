/*
 * Daily metrics, each with labels, a unit, an accepted value range and a source field name.
 */
package com.lorlatro.healthbridge

enum class DailyMetric(
    val key: String, val title: String, val unit: String,
    val range: IntRange, val autoField: String,
) {
    STEPS("steps", "Шаги", "шагов", 0..200_000, "count"),
    SLEEP("sleep", "Сон", "мин", 1..1_440, "duration_minutes"),
}
