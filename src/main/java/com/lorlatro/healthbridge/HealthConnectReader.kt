/*
 * Builds one JSON snapshot of weight, steps and sleep read through a HealthSource, after checking
 * that Health Connect is available and that at least one read permission is granted. The saved
 * source order for steps and sleep is passed to the source before any daily read, so the
 * preferredSteps and preferredSleep results follow it. Weight is read in pages over the whole
 * period, while steps and sleep are read one day at a time. A failure in one domain or on one day
 * becomes a warning instead of stopping the snapshot.
 */
package com.lorlatro.healthbridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальное чтение Health Connect.
 *
 * Используется только фиксированный набор permissions: вес, шаги и сон.
 * Результат собирается в один JSON snapshot.
 */
class HealthConnectReader(
  private val context: Context,
  private val source: HealthSource = AndroidHealthSource(context),
  private val clock: Clock = Clock.systemUTC(),
  private val zone: ZoneId = ZoneId.systemDefault()
) {
  private val stepsPermission = HealthPermission.getReadPermission(StepsRecord::class)
  private val sleepPermission = HealthPermission.getReadPermission(SleepSessionRecord::class)
  private val weightPermission = HealthPermission.getReadPermission(WeightRecord::class)

  val availability: Int get() = source.availability

  val permissions: Set<String> get() = setOf(stepsPermission, sleepPermission, weightPermission)

  fun backgroundAvailable(): Boolean =
    availability == HealthConnectClient.SDK_AVAILABLE && source.backgroundAvailable()

  suspend fun granted(): Set<String> =
    if (availability == HealthConnectClient.SDK_AVAILABLE) source.granted() else emptySet()

  /**
   * True when any one of the three permissions is granted, not all of them, which matches the
   * check in buildSnapshot.
   */
  suspend fun hasCorePermissions(): Boolean =
    granted().any { it in permissions }

  suspend fun discoverSources(): Map<String, Set<String>> = source.origins()

  /**
   * Throws only when Health Connect is unavailable or no permission is granted; every later read
   * failure except cancellation becomes an entry in warnings.
   */
  suspend fun buildSnapshot(daysBack: Long = 14): JSONObject {
    if (availability != HealthConnectClient.SDK_AVAILABLE) {
      throw IllegalStateException("Health Connect недоступен")
    }
    val grantedPermissions = granted()
    if (grantedPermissions.none { it in permissions }) {
      throw IllegalStateException("Не выданы разрешения на чтение")
    }

    val now = Instant.now(clock)
    val today = now.atZone(zone).toLocalDate()
    // The period is clamped to 1–28 days, so 40 becomes 28 and 0 becomes 1.
    val bounded = daysBack.coerceIn(1, 28)
    val weightSince = now.minus(bounded, ChronoUnit.DAYS)
    // Each order is stored as JSON array text, and a domain with no saved order is left out, so
    // optString later returns an empty string for it.
    val sourcePolicy = JSONObject().apply {
      listOf("steps", "sleep").forEach { domain ->
        HealthSourcePreferences.order(context, domain)?.let { put(domain, JSONArray(it).toString()) }
      }
    }

    // Parses the stored text back into a list; a missing domain gives null, while a stored "[]"
    // gives an empty list.
    fun orderFor(domain: String): List<String>? = sourcePolicy.optString(domain).takeIf { it.isNotEmpty() }?.let { order ->
      JSONArray(order).let { json -> List(json.length()) { json.getString(it) } }
    }
    // Must run before the daily loop, because the preferred reads depend on this selection.
    source.configureSelection(listOf("steps", "sleep").mapNotNull { d -> orderFor(d)?.let { d to it } }.toMap())
    val weightSamples = JSONArray()
    val warnings = JSONArray()
    val readCoverage = JSONObject().put("steps", JSONArray()).put("sleep", JSONArray())

    if (weightPermission in grantedPermissions) {
      try {
        // Вес попадает в snapshot только после успешного чтения всех страниц.
        val pending = JSONArray()
        var token: String? = null
        var pages = 0
        var records = 0
        do {
          val page = source.weights(weightSince, now, token)
          pages += 1
          // Stops paging after 200 pages or when the source returns the same token again, which
          // would otherwise repeat forever.
          if (pages > 200 || (page.nextToken != null && page.nextToken == token)) {
            throw IllegalStateException("Не удалось продолжить чтение веса")
          }
          token = page.nextToken
          records += page.records.size
          if (records > 10_000) throw IllegalStateException("Слишком много записей веса за один раз")
          page.records.forEach { sample ->
            val valueKg = sample.kg
            // Non-finite or non-positive weights are skipped, and the page is still consumed.
            if (!valueKg.isFinite() || valueKg <= 0) return@forEach
            pending.put(
              JSONObject()
                .put("id", "hc:weight:${sample.id}")
                .put("measured_at", sample.time.toString())
                .put("value_kg", valueKg)
                .put("source", sample.origin)
            )
          }
        } while (token != null)
        // Samples are copied only after every page succeeds, so a failure on any page leaves
        // weights empty.
        for (index in 0 until pending.length()) {
          weightSamples.put(pending.getJSONObject(index))
        }
        // Weight coverage is recorded only when the full read succeeds.
        readCoverage.put("weights", JSONObject().put("from", weightSince.toString()).put("to", now.toString()))
      } catch (ex: CancellationException) {
        throw ex
      } catch (ex: Exception) {
        warnings.put("Не удалось прочитать вес")
      }
    }

    // Шаги и сон читаются по дням, от самого раннего дня до сегодняшнего.
    val stepDays = JSONArray()
    val sleepDays = JSONArray()
    // Covers bounded + 1 days, oldest first, so 14 gives 15 days ending today.
    for (offset in bounded downTo 0) {
      val day = today.minusDays(offset)
      // A stored "[]" means no allowed source, so the domain is not read at all.
      if (stepsPermission in grantedPermissions && sourcePolicy.optString("steps") != "[]") {
        try {
          val stepStart = day.atStartOfDay(zone).toInstant()
          // Today's window ends at now, and the isBefore check skips an empty window.
          val stepEnd = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), now)
          if (stepStart.isBefore(stepEnd)) {
            source.preferredSteps(stepStart, stepEnd)?.also { selected ->
              stepDays.put(
                JSONObject()
                  .put("date", day.toString())
                  .put("count", selected.value)
                  .put("source", selected.provider)
                  .put("transport", "health_connect")
                  .put("selection", sourcePolicy.opt("steps") ?: JSONObject.NULL)
                  .put("data_origin", selected.origin ?: if (selected.provider == "samsung_health") "com.sec.android.app.shealth" else JSONObject.NULL)
              )
            }
            // The day counts as covered even when preferredSteps returns null, meaning it was read
            // but had no value.
            readCoverage.getJSONArray("steps").put(day.toString())
          }
        } catch (ex: CancellationException) {
          throw ex
        } catch (ex: Exception) {
          warnings.put("Не удалось прочитать шаги за $day")
        }
      }
      if (sleepPermission in grantedPermissions && sourcePolicy.optString("sleep") != "[]") {
        try {
          // For a day D, the window runs from 18:00 on D−1 to 18:00 on D and is capped at now.
          val windowStart = day.minusDays(1).atTime(LocalTime.of(18, 0)).atZone(zone).toInstant()
          val windowEnd = minOf(day.atTime(LocalTime.of(18, 0)).atZone(zone).toInstant(), now)
          // The window may not start before weightSince. With 14 days and now at 10:00, the oldest
          // day's window starts at 18:00 fifteen days back, which is earlier than weightSince, so
          // that day is skipped.
          if (windowStart.isBefore(windowEnd) && !windowStart.isBefore(weightSince)) {
            source.preferredSleep(windowStart, windowEnd)?.let { selected ->
              sleepDays.put(
                JSONObject()
                  .put("date", day.toString())
                  .put("duration_minutes", selected.value.toMinutes())
                  .put("window_start", windowStart.toString())
                  .put("window_end", windowEnd.toString())
                  .put("source", selected.provider)
                  .put("transport", "health_connect")
                  .put("selection", sourcePolicy.opt("sleep") ?: JSONObject.NULL)
                  .put("data_origin", selected.origin ?: if (selected.provider == "samsung_health") "com.sec.android.app.shealth" else JSONObject.NULL)
              )
            }
            // As with steps, coverage is recorded even when no sleep session was selected.
            readCoverage.getJSONArray("sleep").put(day.toString())
          }
        } catch (ex: CancellationException) {
          throw ex
        } catch (ex: Exception) {
          warnings.put("Не удалось прочитать сон за $day")
        }
      }
    }

    // warnings and read_coverage let the reader tell an empty day apart from a day that was never
    // read or failed.
    return JSONObject()
      .put("schema", "home_os.health_connect.local.v1")
      .put("collected_at", now.toString())
      .put("timezone", zone.id)
      .put("source_policy", sourcePolicy)
      .put("weights", weightSamples)
      .put("steps", stepDays)
      .put("sleep", sleepDays)
      .put("warnings", warnings)
      .put("read_coverage", readCoverage)
  }
}
