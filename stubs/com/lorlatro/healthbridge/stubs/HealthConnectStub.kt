/*
 * Stands in for the phone's Health Connect service under Robolectric, where no such service runs.
 * A HealthConnectClient that keeps records in androidx's FakeHealthConnectClient (connect-testing)
 * and adds what that fake lacks: aggregate answers for StepsRecord.COUNT_TOTAL and
 * SleepSessionRecord.SLEEP_DURATION_TOTAL, computed from the records it holds within the request's
 * time range and data-origin filter, and features that report background reading available.
 * Granted permissions are the app's runtime permissions, as on Android 14+ where Health Connect
 * permissions are platform permissions (the permission contract requests them the same way).
 * One instance per application: ShadowHealthConnectClient hands it out through getOrCreate.
 */
package com.lorlatro.healthbridge.stubs

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import kotlin.reflect.KClass

class HealthConnectStub private constructor(
    private val app: Context,
    val fake: FakeHealthConnectClient = FakeHealthConnectClient(permissionController = RuntimePermissions(app)),
) : HealthConnectClient by fake {

    override val features: HealthConnectFeatures = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int): Int =
            if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
    }

    /** Stores records as written by the app [origin] (their data origin). */
    suspend fun insert(origin: String, vararg records: Record) {
        fake.setPackageName(origin)
        fake.insertRecords(records.toList())
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        val metrics = field<Set<AggregateMetric<*>>>(request, "metrics")
        val range = field<TimeRangeFilter>(request, "timeRangeFilter")
        val origins = field<Set<DataOrigin>>(request, "dataOriginFilter")
        val values = mutableMapOf<AggregateMetric<Any>, Any>()
        val seen = mutableSetOf<DataOrigin>()
        if (StepsRecord.COUNT_TOTAL in metrics) {
            val steps = all(StepsRecord::class, range, origins)
            if (steps.isNotEmpty()) values[metric(StepsRecord.COUNT_TOTAL)] = steps.sumOf { it.count }
            steps.mapTo(seen) { it.metadata.dataOrigin }
        }
        if (SleepSessionRecord.SLEEP_DURATION_TOTAL in metrics) {
            val sleep = all(SleepSessionRecord::class, range, origins)
            if (sleep.isNotEmpty()) values[metric(SleepSessionRecord.SLEEP_DURATION_TOTAL)] = sleep.fold(Duration.ZERO) { sum, s ->
                val start = maxOf(s.startTime, range.startTime ?: s.startTime)
                val end = minOf(s.endTime, range.endTime ?: s.endTime)
                if (end > start) sum + Duration.between(start, end) else sum
            }
            sleep.mapTo(seen) { it.metadata.dataOrigin }
        }
        return AggregationResult(seen, values)
    }

    private suspend fun <T : Record> all(type: KClass<T>, range: TimeRangeFilter, origins: Set<DataOrigin>): List<T> {
        val out = mutableListOf<T>()
        var token: String? = null
        do {
            val page = fake.readRecords(ReadRecordsRequest(type, range, origins, pageToken = token))
            out += page.records
            token = page.pageToken
        } while (token != null)
        return out
    }

    /** Health permissions the app asks for in its manifest that the platform has granted. */
    private class RuntimePermissions(private val app: Context) : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> =
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
                .filter { it.startsWith("android.permission.health.") && app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
                .toSet()

        override suspend fun revokeAllPermissions() = Unit
    }

    companion object {
        @Volatile private var current: HealthConnectStub? = null

        /** The stand-in of this application (a new one for each new application, i.e. each test). */
        @Synchronized
        fun of(context: Context): HealthConnectStub {
            val app = context.applicationContext
            return current?.takeIf { it.app === app } ?: HealthConnectStub(app).also { current = it }
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T> field(request: AggregateRequest, name: String): T =
            AggregateRequest::class.java.getDeclaredField(name).apply { isAccessible = true }.get(request) as T

        @Suppress("UNCHECKED_CAST")
        private fun metric(m: AggregateMetric<*>) = m as AggregateMetric<Any>
    }
}
