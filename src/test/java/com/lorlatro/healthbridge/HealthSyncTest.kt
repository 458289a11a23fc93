/*
 * The page's syncPhoneHealth and BridgeSyncWorker (started by the settings switch, run by
 * WorkManager), both through the Health Connect service stand-in; and the rules they rest on: the
 * 1–28 day bound, the weight paging stops, non-positive weights, the steps and sleep source order
 * and the worker's refusals and retry.
 */
package com.lorlatro.healthbridge

import android.content.Intent
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.units.Mass
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.lorlatro.healthbridge.TestHost.app
import com.lorlatro.healthbridge.TestHost.root
import com.lorlatro.healthbridge.stubs.HealthConnectStub
import com.lorlatro.healthbridge.stubs.ShadowHealthConnectClient
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Health Connect records, permissions and WorkManager for the health tests. */
internal object HealthHost {
    /**
     * Health Connect read permission names, granted to the test application through Robolectric's
     * shadow.
     */
    const val STEPS = "android.permission.health.READ_STEPS"
    const val SLEEP = "android.permission.health.READ_SLEEP"
    const val WEIGHT = "android.permission.health.READ_WEIGHT"
    const val BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    /**
     * A getter, so every record is placed in the current default zone.
     */
    private val zone get() = ZoneId.systemDefault()
    /**
     * back = 0 is today, 1 is yesterday.
     */
    fun day(back: Long): LocalDate = LocalDate.now().minusDays(back)

    /** The manifest's androidx.startup provider does not run under Robolectric: a fresh WorkManager per test. */
    fun workManager() {
        // A direct executor runs each task on the calling thread, so work runs during enqueue and
        // TestHost.until rather than on a background pool.
        val direct = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        // setDelegate makes WorkManager.getInstance return this instance for the rest of the test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * insert suspends, so runBlocking waits for it; every record is tagged with the origin package
     * given.
     */
    fun add(origin: String, vararg records: Record) = runBlocking { HealthConnectStub.of(app).insert(origin, *records) }

    /**
     * One hour of steps from 10:00 to 11:00 local time on that day, well inside the day's bounds.
     */
    fun steps(origin: String, back: Long, count: Long) = add(origin, day(back).atTime(10, 0).atZone(zone).let {
        StepsRecord(it.toInstant(), null, it.plusHours(1).toInstant(), null, count, Metadata.manualEntry())
    })

    /** A night ending at 07:00 on the day [back] days ago. */
    fun sleep(origin: String, back: Long, minutes: Long) = add(origin, day(back).atTime(7, 0).atZone(zone).let {
        // The start is 07:00 minus the duration, e.g. 450 minutes starts at 23:30 the evening
        // before.
        SleepSessionRecord(it.minusMinutes(minutes).toInstant(), null, it.toInstant(), null, Metadata.manualEntry())
    })

    fun weight(origin: String, back: Long, kg: Double, hour: Int = 8) = add(origin,
        WeightRecord(day(back).atTime(hour, 0).atZone(zone).toInstant(), null, Mass.kilograms(kg), Metadata.manualEntry()))

    /** Answers weight reads with endless pages whose token comes from [token] (page number → token). */
    fun weightPages(token: (Int) -> String): () -> Int {
        // Shared by the override and the returned lambda, which reports the count at the moment it
        // is called, not when it was made.
        var pages = 0
        HealthConnectStub.of(app).fake.overrides.readRecords = object : Stub<ReadRecordsRequest<*>, ReadRecordsResponse<*>> {
            override fun next(request: ReadRecordsRequest<*>): ReadRecordsResponse<*>? =
                if (request.recordType == WeightRecord::class) ReadRecordsResponse(emptyList<WeightRecord>(), token(++pages)) else null
        }
        return { pages }
    }

    /**
     * A missing object or key yields an empty list, so callers can count rows without null checks.
     */
    fun rows(json: JSONObject?, key: String) = json?.optJSONArray(key)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
}

/**
 * Robolectric applies shadows only to instrumented classes, hence the package entry next to
 * ShadowHealthConnectClient.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClient::class], instrumentedPackages = ["androidx.health.connect.client"])
class HealthSyncTest {
    private val h = HealthHost

    /**
     * Every test gets a new WorkManager built by HealthHost.workManager.
     */
    @Before
    fun start() = h.workManager()

    /**
     * Posts syncPhoneHealth through the page bridge and returns only data.status.
     */
    private fun status(home: MobileHomeActivity) = TestHost.post(home, "syncPhoneHealth").getJSONObject("data").getString("status")

    @Test
    fun pageSyncsPhoneHealthIntoTheDailyModel() {
        val home = TestHost.home()
        h.steps("com.example.app", 1, 8000)
        // With no permission granted the sync reports "permissions" and stores nothing for "beta",
        // even though a record exists.
        assertEquals("permissions", status(home))
        assertNull(LocalHealthStore.read(app, "beta"))

        h.grant(h.STEPS, h.SLEEP, h.WEIGHT)
        h.sleep("com.example.app", 1, 450)
        h.weight("com.example.app", 1, 61.5)
        // After the grant, the data posted as bootstrap.daily carries the synced steps, sleep and
        // weight.
        assertEquals("synced", status(home))
        val daily = TestHost.post(home, "bootstrap").getJSONObject("data").getJSONObject("daily")
        assertEquals(8000, daily.getJSONObject("steps").getInt("value"))
        assertEquals(450, daily.getJSONObject("sleep").getInt("value"))
        assertEquals(61.5, daily.getJSONObject("weight").getDouble("value"), 0.0)
    }

    @Test
    fun weightPagingStopsAndTheSyncIsPartial() {
        val home = TestHost.home()
        h.grant(h.STEPS, h.WEIGHT)
        h.steps("com.example.app", 1, 8000)
        h.weight("com.example.app", 1, 61.5)

        // The token never changes, so reading stops at the second page, when the repeat is seen.
        val repeated = h.weightPages { "same" }
        assertEquals("partial", status(home))
        assertEquals(2, repeated())
        val stored = LocalHealthStore.read(app, "beta")
        // Weight is dropped whole with a stored warning, while the steps row is still kept: this
        // is what "partial" means here.
        assertEquals(listOf("Не удалось прочитать вес"), stored!!.getJSONArray("warnings").let { a -> List(a.length()) { a.getString(it) } })
        assertTrue(h.rows(stored, "weights").isEmpty())
        assertEquals(1, h.rows(stored, "steps").size)

        // Every token is new, so only a page cap stops the read: 201 requests in all.
        val endless = h.weightPages { "page-$it" }
        assertEquals("partial", status(home))
        assertEquals(201, endless())
    }

    @Test
    fun snapshotRulesDayBoundAndWeights() {
        TestHost.home()
        h.grant(h.STEPS, h.WEIGHT)
        // A 0 kg reading at 08:00 and a 62 kg one at 09:00 on the same day.
        h.weight("com.example.app", 1, 0.0, hour = 8)
        h.weight("com.example.app", 1, 62.0, hour = 9)
        val reader = HealthConnectReader(app)
        // Counts entries in read_coverage.steps, which has one entry per day read.
        fun coverage(days: Long) = runBlocking { reader.buildSnapshot(days) }.getJSONObject("read_coverage").getJSONArray("steps").length()
        // Requested days are clamped to 1–28 and today is added: 40 → 28 + 1 = 29, 0 → 1 + 1 = 2,
        // 3 → 3 + 1 = 4.
        assertEquals(29, coverage(40))
        assertEquals(2, coverage(0))
        assertEquals(4, coverage(3))
        val weights = h.rows(runBlocking { reader.buildSnapshot() }, "weights")
        // Only the positive weight survives the default snapshot; the zero is dropped.
        assertEquals(listOf(62.0), weights.map { it.getDouble("value_kg") })
    }

    @Test
    fun sourceOrderChoosesStepsAndSleep() {
        TestHost.home()
        h.grant(h.STEPS, h.SLEEP)
        val samsung = HealthSourcePriority.SAMSUNG_PACKAGE
        h.steps(samsung, 1, 5000)
        h.steps("com.google.android.apps.fitness", 1, 7000)
        h.sleep(samsung, 1, 420)
        h.sleep("com.northcube.sleepcycle", 1, 450)
        val yesterday = h.day(1).toString()
        // Builds a three-day snapshot and keeps only yesterday's steps and sleep rows, either of
        // which may be null.
        fun read(): Pair<JSONObject?, JSONObject?> = runBlocking { HealthConnectReader(app).buildSnapshot(3) }.let { s ->
            h.rows(s, "steps").firstOrNull { it.getString("date") == yesterday } to h.rows(s, "sleep").firstOrNull { it.getString("date") == yesterday }
        }
        // No saved order: Samsung Health first.
        read().let { (steps, sleep) ->
            assertEquals(5000, steps!!.getInt("count")); assertEquals("samsung_health", steps.getString("source"))
            assertEquals(420, sleep!!.getInt("duration_minutes"))
        }
        // A saved order puts the fitness app first, so its 7000 replaces Samsung's 5000; sleep
        // switches to the other app the same way.
        HealthSourcePreferences.save(app, "beta", "steps", listOf("com.google.android.apps.fitness", "system"))
        HealthSourcePreferences.save(app, "beta", "sleep", listOf("com.northcube.sleepcycle"))
        read().let { (steps, sleep) ->
            assertEquals(7000, steps!!.getInt("count")); assertEquals("com.google.android.apps.fitness", steps.getString("data_origin"))
            assertEquals(450, sleep!!.getInt("duration_minutes")); assertEquals("com.northcube.sleepcycle", sleep.getString("data_origin"))
        }
        // An empty order: the domain is not read.
        HealthSourcePreferences.save(app, "beta", "steps", emptyList())
        // Saving an empty list for steps leaves yesterday with no steps row at all.
        assertNull(read().first)
    }

    @Test
    fun backgroundSwitchRunsTheWorkerForThreeDaysAndCompletesHabits() {
        TestHost.home()
        h.grant(h.STEPS, h.SLEEP, h.WEIGHT, h.BACKGROUND)
        h.steps("com.example.app", 1, 8000)
        // Steps six days back, outside the worker's window.
        h.steps("com.example.app", 6, 9000)
        // A daily habit with rule steps_daily and a 5000 target, started long before the synced
        // days.
        LocalBetaStore.edit(app) { beta ->
            beta.mapAt("phone_tables").mapAt("home_habits").put("h1", JSONObject().put("id", "h1").put("status", "active")
                .put("started_on", "2000-01-01").put("schedule_type", "daily").put("auto_rule_code", "steps_daily").put("target_value", 5000))
        }
        val settings = Robolectric.buildActivity(HealthSettingsActivity::class.java, Intent(app, HealthSettingsActivity::class.java).putExtra("mode", "settings")).setup().get()
        // The settings screen has exactly one switch; turning it on starts the background sync.
        TestHost.views(settings.root).filterIsInstance<androidx.appcompat.widget.SwitchCompat>().single().performClick()

        // last_success in the sync_state preferences is written only when a worker run ends well.
        TestHost.until { app.getSharedPreferences("sync_state", 0).contains("last_success") }
        val days = h.rows(LocalHealthStore.read(app, "beta"), "steps").map { it.getString("date") }
        // Only yesterday is stored: the six-day-old record is outside the three-day read.
        assertEquals(listOf(h.day(1).toString()), days)
        val occurrence = LocalBetaStore.read(app).getJSONObject("phone_tables").getJSONObject("home_habit_occurrences")
            .let { o -> o.getJSONObject(o.keys().next()) }
        // Yesterday's 8000 steps meet the 5000 target, so the habit's occurrence for that day is
        // marked done.
        assertEquals("done" to h.day(1).toString(), occurrence.getString("status") to occurrence.getString("local_date"))
        assertNull(SyncState.lastError(app))
    }

    @Test
    fun workerRefusesWithoutAccessAndRetriesOnFailure() {
        TestHost.home()
        // Enqueues one BridgeSyncWorker for the given profile and waits until it has finished, or
        // has been requeued after at least one attempt (a retry).
        fun run(profile: String = "beta"): WorkInfo {
            val request = OneTimeWorkRequestBuilder<BridgeSyncWorker>().setInputData(workDataOf("profile" to profile)).build()
            val work = WorkManager.getInstance(app)
            work.enqueue(request)
            var info: WorkInfo? = null
            TestHost.until { work.getWorkInfoById(request.id).get().also { info = it }.let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
            return info!!
        }
        h.steps("com.example.app", 1, 8000)
        // Sync off, or another profile: nothing is read.
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        SyncState.setEnabled(app, true)
        // A profile other than the active one writes nothing for "beta" and sets no error.
        run("other")
        assertNull(LocalHealthStore.read(app, "beta"))
        assertNull(SyncState.lastError(app))

        run()
        assertEquals("Проверь доступ к Health Connect", SyncState.lastError(app))
        h.grant(h.STEPS)
        // Read permission alone is still refused; background access is needed too.
        run()
        assertEquals("Нет доступа к данным в фоне", SyncState.lastError(app))
        assertNull(LocalHealthStore.read(app, "beta"))

        h.grant(h.BACKGROUND)
        // Corrupts the sealed health file named from the profile hash, so the run fails after
        // reading.
        File(app.filesDir, "health-${SyncState.profileHash("beta")}.sealed").writeText("damaged")
        val failed = run()
        // A failed run is retried: back to ENQUEUED after one attempt, with an error message and
        // no last_success written.
        assertEquals(WorkInfo.State.ENQUEUED to 1, failed.state to failed.runAttemptCount)
        assertEquals("Синхронизация не завершена; повторим позже", SyncState.lastError(app))
        assertFalse(app.getSharedPreferences("sync_state", 0).contains("last_success"))
    }
}
