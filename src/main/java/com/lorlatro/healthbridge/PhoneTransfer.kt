/*
 * Runs the transfer of a profile's personal data into its phone archive as one app-scoped job, so
 * it outlives the screen that started it. Progress is published as a state flow that the web page
 * and the settings screen both follow: "running" with the rows written so far, "verified" with the
 * photo count once the archive is in place, or "failed" when the transfer stopped.
 */
package com.lorlatro.healthbridge

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object PhoneTransfer {
    /** An empty stage means no transfer has run since the app started. */
    data class Progress(val profile: String?, val stage: String, val rows: Int, val total: Int, val photos: Int)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val progress = MutableStateFlow(Progress(null, "", 0, 0, 0))
    val state: StateFlow<Progress> = progress.asStateFlow()
    private var job: Job? = null

    /**
     * Starts a transfer for profile unless one is still running (for any profile); the running
     * one keeps going and its progress stays in state.
     */
    @Synchronized
    fun start(c: Context, profile: String) {
        if (job?.isActive == true) return
        val context = c.applicationContext
        progress.value = Progress(profile, "running", 0, 0, 0)
        job = scope.launch {
            try {
                val result = PersonalDataPort.transfer(context, profile) { rows, total ->
                    progress.value = Progress(profile, "running", rows, total, 0)
                }
                progress.value = Progress(profile, "verified", result.getInt("rows"), result.getInt("rows"), result.getJSONObject("images").length())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The rows reached stay visible; the archive keeps its previous finished state.
                progress.value = progress.value.copy(profile = profile, stage = "failed")
            }
        }
    }
}
