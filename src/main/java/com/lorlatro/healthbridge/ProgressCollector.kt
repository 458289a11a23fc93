/*
 * Sends each transfer progress update to the page as a phone-transfer DOM event carrying stage,
 * rows, total and photos, and shows a long toast with the row count when the stage is verified.
 */
package com.lorlatro.healthbridge

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ProgressCollector(
    private val activity: MobileHomeActivity
) : FlowCollector<PhoneTransfer.Progress> {

    override suspend fun emit(progress: PhoneTransfer.Progress) {
        // Updates are dropped when no profile is active, when they belong to another profile, or
        // when the stored session no longer matches the active profile.
        if (progress.profile == activity.active && activity.active != null && PhoneSession.current(activity) == activity.active) {
            val data = JSONObject().put("stage", progress.stage).put("rows", progress.rows).put("total", progress.total).put("photos", progress.photos)
            activity.screen?.evaluateJavascript("window.dispatchEvent(new CustomEvent('phone-transfer',{detail:$data}))", null)
            if (progress.stage == "verified") {
                Toast.makeText(activity, "\u041f\u0435\u0440\u0435\u043d\u043e\u0441 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d \u00b7 ${progress.rows} \u0441\u0442\u0440\u043e\u043a", Toast.LENGTH_LONG).show()
            }
        }
    }
}
