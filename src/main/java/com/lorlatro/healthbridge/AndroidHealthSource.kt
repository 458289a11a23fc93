/*
 * Reads weight, step and sleep data from Health Connect through a lazily created client, and
 * reports which apps wrote steps and sleep in the last 28 days. configureSelection stores a list
 * of origin package names for each metric. preferredSteps and preferredSleep walk that list in
 * order and take the first origin that has a value; when the metric has no list, they fall back to
 * HealthSourcePriority.read. Step reads for com.sec.android.app.shealth go through samsungSteps,
 * which pages through raw records when the range ends inside its starting day. Every paging loop
 * throws IllegalStateException after 200 requests or when a page token repeats.
 */
package com.lorlatro.healthbridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

internal class AndroidHealthSource(private val context: Context) : HealthSource {
    /**
     * The client is created on first use, so availability can be read without building it.
     */
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }
    /**
     * Keys are metric names such as "steps" and "sleep". Each list holds origin package names in
     * priority order, and "system" stands for all origins. Each call replaces the whole map.
     */
    private var selection: Map<String, List<String>> = emptyMap()
    override fun configureSelection(policy: Map<String, List<String>>) { selection = policy }

    override val availability: Int get() = HealthConnectClient.getSdkStatus(context)

    // Background reading feature must report the "available" status.
    override fun backgroundAvailable(): Boolean =
        client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    override suspend fun granted(): Set<String> = client.permissionController.getGrantedPermissions()

    /**
     * Returns one page only. Callers pass nextToken back as token to continue, and a null
     * nextToken marks the last page. Weights are given in kilograms.
     */
    override suspend fun weights(from: Instant, to: Instant, token: String?): WeightPage {
        val response = client.readRecords(
            ReadRecordsRequest(
                recordType = WeightRecord::class,
                timeRangeFilter = TimeRangeFilter.between(from, to),
                pageToken = token,
            )
        )
        return WeightPage(
            records = response.records.map {
                WeightSample(it.metadata.id, it.time, it.weight.inKilograms, it.metadata.dataOrigin.packageName)
            },
            nextToken = response.pageToken,
        )
    }

    /**
     * Totals steps across all origins, and is null when the aggregate has no value for the range.
     */
    override suspend fun steps(from: Instant, to: Instant): Long? =
        client.aggregate(
            AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(from, to)),
        )[StepsRecord.COUNT_TOTAL]

    override suspend fun sleep(from: Instant, to: Instant): Duration? =
        client.aggregate(
            AggregateRequest(setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL), TimeRangeFilter.between(from, to)),
        )[SleepSessionRecord.SLEEP_DURATION_TOTAL]

    private suspend fun samsungSteps(from: Instant, to: Instant): Long? {
        // This is the start of the local day after from. For example, from at 09:00 today gives
        // midnight tomorrow in the device time zone.
        val currentDayEnd = from.atZone(ZoneId.systemDefault())
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
        // A range that reaches or passes that midnight is aggregated directly; raw records are
        // read only when the range ends within the day that contains from.
        if (to >= currentDayEnd) {
            return client.aggregate(
                AggregateRequest(
                    setOf(StepsRecord.COUNT_TOTAL),
                    TimeRangeFilter.between(from, to),
                    dataOriginFilter = setOf(DataOrigin("com.sec.android.app.shealth")),
                ),
            )[StepsRecord.COUNT_TOTAL]
        }
        val samples = mutableListOf<SamsungStepSample>()
        var nextToken: String? = null
        var requests = 0
        // Pages through records from from up to the day end rather than to, so
        // SamsungCurrentSteps.total receives the records for the whole day.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    StepsRecord::class,
                    TimeRangeFilter.between(from, currentDayEnd),
                    dataOriginFilter = setOf(DataOrigin("com.sec.android.app.shealth")),
                    pageToken = nextToken,
                ),
            )
            // The request cap and the changed-token test end the loop when the page token never
            // clears or comes back unchanged.
            requests++
            check(requests <= 200 && (response.pageToken == null || response.pageToken != nextToken)) {
                "Не удалось продолжить чтение шагов Samsung"
            }
            samples += response.records.mapNotNull { record ->
                val origin = record.metadata.dataOrigin.packageName
                // Records from other origins are dropped here as well as by the request's origin
                // filter.
                if (origin != "com.sec.android.app.shealth") return@mapNotNull null
                SamsungStepSample(
                    record.metadata.id,
                    record.startTime,
                    record.endTime,
                    record.count,
                    record.metadata.lastModifiedTime,
                )
            }
            // More than 100,000 collected samples throws IllegalStateException.
            check(samples.size <= 100_000)
            nextToken = response.pageToken
        } while (nextToken != null)
        // A non-null total from SamsungCurrentSteps ends the method; a null falls through to a
        // plain aggregate over from to to.
        SamsungCurrentSteps.total(samples, from, to, currentDayEnd)?.let { return it }
        return client.aggregate(
            AggregateRequest(
                setOf(StepsRecord.COUNT_TOTAL),
                TimeRangeFilter.between(from, to),
                dataOriginFilter = setOf(DataOrigin("com.sec.android.app.shealth")),
            ),
        )[StepsRecord.COUNT_TOTAL]
    }

    /**
     * Only a missing entry for the metric calls legacy; an empty list returns null without calling
     * it. The first origin whose read is non-null wins. For example, with ["system", "x"] and step
     * data present, the all-origin total is returned, labelled health_connect, with a null origin.
     * A null read moves on to the next origin.
     */
    private suspend fun <T> selected(metric: String, read: suspend (String) -> T?, legacy: suspend () -> SourcedHealthTotal<T>?): SourcedHealthTotal<T>? {
        val order = selection[metric] ?: return legacy()
        order.forEach { origin ->
            read(origin)?.let { value ->
                val source = when (origin) {
                    "com.sec.android.app.shealth" -> "samsung_health"
                    else -> "health_connect"
                }
                return SourcedHealthTotal(value, source, origin.takeIf { it != "system" })
            }
        }
        return null
    }

    /**
     * Any origin other than "system" and com.sec.android.app.shealth is read as an aggregate
     * filtered to that package name.
     */
    override suspend fun preferredSteps(from: Instant, to: Instant): SourcedHealthTotal<Long>? =
        selected("steps", { origin ->
            when (origin) {
                "system" -> steps(from, to)
                "com.sec.android.app.shealth" -> samsungSteps(from, to)
                else -> client.aggregate(
                    AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(from, to), dataOriginFilter = setOf(DataOrigin(origin))),
                )[StepsRecord.COUNT_TOTAL]
            }
        }) { HealthSourcePriority.read({ samsungSteps(from, to) }) { steps(from, to) } }

    /**
     * Sleep has no special raw-record path. Without a selection, HealthSourcePriority.read gets a
     * sleep aggregate filtered to com.sec.android.app.shealth and the unfiltered sleep total.
     */
    override suspend fun preferredSleep(from: Instant, to: Instant): SourcedHealthTotal<Duration>? =
        selected("sleep", { origin ->
            if (origin == "system") sleep(from, to) else client.aggregate(
                AggregateRequest(setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL), TimeRangeFilter.between(from, to), dataOriginFilter = setOf(DataOrigin(origin))),
            )[SleepSessionRecord.SLEEP_DURATION_TOTAL]
        }) { HealthSourcePriority.read({ client.aggregate(AggregateRequest(setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL), TimeRangeFilter.between(from, to), dataOriginFilter = setOf(DataOrigin("com.sec.android.app.shealth")))) [SleepSessionRecord.SLEEP_DURATION_TOTAL] }, { sleep(from, to) }) }

    /**
     * A metric's key is present only when its read permission is granted, and its set may still be
     * empty. Linked sets keep package names unique and in first-seen order.
     */
    override suspend fun origins(): Map<String, Set<String>> {
        val result = linkedMapOf<String, Set<String>>()
        val permissions = granted()
        val now = Instant.now()
        // This is a rolling window of the 28 days ending at the moment of the call.
        val window = TimeRangeFilter.between(now.minus(28, ChronoUnit.DAYS), now)
        if (permissions.contains(HealthPermission.getReadPermission(StepsRecord::class))) {
            val values = linkedSetOf<String>()
            var token: String? = null
            var requests = 0
            do {
                val response = client.readRecords(ReadRecordsRequest(StepsRecord::class, window, pageToken = token))
                requests++
                check(requests <= 200 && (response.pageToken == null || response.pageToken != token))
                values += response.records.map { it.metadata.dataOrigin.packageName }
                token = response.pageToken
            } while (token != null)
            result["steps"] = values
        }
        // The sleep sessions loop uses the same paging, request cap and token check as the steps
        // loop.
        if (permissions.contains(HealthPermission.getReadPermission(SleepSessionRecord::class))) {
            val values = linkedSetOf<String>()
            var token: String? = null
            var requests = 0
            do {
                val response = client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, window, pageToken = token))
                requests++
                check(requests <= 200 && (response.pageToken == null || response.pageToken != token))
                values += response.records.map { it.metadata.dataOrigin.packageName }
                token = response.pageToken
            } while (token != null)
            result["sleep"] = values
        }
        return result
    }

}
