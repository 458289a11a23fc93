/*
 * Builds the settings status text for a profile. Health data and the phone journal load on the IO
 * dispatcher. Sync state, each metric's latest value, the update time and the weight become
 * paragraphs separated by blank lines. Metric histories are also cached in the activity.
 */
package com.lorlatro.healthbridge

import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshJob(
    activity: HealthSettingsActivity,
    message: String?,
    profile: String,
    revision: Int,
) {
    // A failed read yields null health rather than aborting, which later adds the not-loaded
    // message.
    val health = runCatching {
        withContext(Dispatchers.IO) { LocalHealthStore.read(activity, profile) }
    }.getOrNull()
    val paragraphs = ArrayList<String>()
    message?.let(paragraphs::add)
    paragraphs.add(
        if (SyncState.enabled(activity)) {
            "Автоматическая синхронизация включена"
        } else {
            "Автоматическая синхронизация выключена"
        },
    )
    SyncState.lastError(activity)?.let(paragraphs::add)
    val journal = withContext(Dispatchers.IO) {
        PhoneRepository.journal(activity, profile)
    }
    // Drops stale results: a profile switch or a newer refresh during the IO waits leaves history
    // and status untouched.
    if (profile != activity.profile() || revision != activity.refreshId) return
    DailyMetric.values().forEach { metric ->
        val values = DailyTotals.history(metric, health, null, journal)
        activity.history[metric] = values
        values.firstOrNull()?.let { latest -> paragraphs.add(latest.line(metric)) }
    }
    if (health != null && health.has("collected_at")) {
        paragraphs.add("Обновлено: ${activity.formatTime(health.optString("collected_at"))}")
        // A missing warnings array counts as zero, so only a non-empty array adds the permissions
        // hint.
        if ((health.optJSONArray("warnings")?.length() ?: 0) > 0) {
            paragraphs.add("Часть данных не прочитана. Проверь разрешения.")
        }
    } else paragraphs.add("Данные Health Connect пока не загружены.")
    PhoneModel.weightOf(null, journal, health)?.let { weight ->
        val date = weight.measuredAt
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        val source = if (weight.confirmedManual) "вручную" else "из источника"
        paragraphs.add("Вес: ${weight.kg} кг · $date · $source")
    }
    if (profile == activity.profile()) {
        activity.status.text = paragraphs.joinToString("\n\n")
    }
}
