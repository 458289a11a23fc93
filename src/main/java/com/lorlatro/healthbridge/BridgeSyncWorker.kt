/*
 * Background WorkManager job that reads three days of Health Connect data and merges it into local
 * storage for the profile it was started with. Sync being off, a changed profile or missing
 * permissions end the job as success without a retry, and permission gaps also record a
 * user-facing error. Only unexpected exceptions ask WorkManager to retry.
 */
package com.lorlatro.healthbridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class BridgeSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A job queued without a profile finishes as success and does nothing.
        val startProfile = inputData.getString("profile") ?: return Result.success()
        if (!SyncState.enabled(applicationContext) || SyncState.profile(applicationContext) != startProfile) {
            return Result.success()
        }
        return try {
            val source = HealthConnectReader(applicationContext)
            if (source.availability != HealthConnectClient.SDK_AVAILABLE || !source.hasCorePermissions()) {
                SyncState.recordError(applicationContext, "Проверь доступ к Health Connect")
                return Result.success()
            }
            if (!source.backgroundAvailable() ||
                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" !in source.granted()
            ) {
                SyncState.recordError(applicationContext, "Нет доступа к данным в фоне")
                return Result.success()
            }

            val snapshot = source.buildSnapshot(daysBack = 3)
            // Checks again after the read, because sync may have been turned off or the profile
            // switched meanwhile. Without this, data could be merged into the wrong profile.
            if (!SyncState.enabled(applicationContext) || SyncState.profile(applicationContext) != startProfile) {
                return Result.success()
            }
            LocalHealthStore.merge(applicationContext, startProfile, snapshot)
            BetaHabitSync.refresh(applicationContext)
            // Snapshot warnings still count as success, but flag the run as having had an issue.
            val warnings = snapshot.optJSONArray("warnings")?.length() ?: 0
            SyncState.recordSuccess(applicationContext, hadIssue = warnings > 0)
            Result.success()
        } catch (failure: CancellationException) {
            // Cancellation must propagate rather than become a retry.
            throw failure
        } catch (_: Exception) {
            // Any other failure is recorded generically and retried.
            SyncState.recordError(applicationContext, "Синхронизация не завершена; повторим позже")
            Result.retry()
        }
    }
}
