/*
 * Shows phone transfer progress on the settings screen. Only updates for the shown profile with a
 * non-empty stage change the screen. They set the transferring flag, the keep-screen-on flag and
 * the status text.
 */
package com.lorlatro.healthbridge

import android.view.WindowManager
import kotlinx.coroutines.flow.FlowCollector

internal class TransferProgressCollector(private val activity: HealthSettingsActivity) : FlowCollector<PhoneTransfer.Progress> {
    override suspend fun emit(value: PhoneTransfer.Progress) {
        // Progress for another profile, or with an empty stage, is ignored, so the status and the
        // screen flag stay as they were.
        if (
            value.profile == activity.profile() &&
            value.stage.isNotEmpty()
        ) {
            // Only the stage "running" counts as transferring. Any other non-empty stage clears
            // the keep-screen-on flag and shows the stage's own message.
            activity.transferring = value.stage == "running"
            if (activity.transferring) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            activity.status.text = when (value.stage) {
                "running" -> "Записей на телефоне: ${value.rows} из ${value.total}. " +
                    "Можно вернуться на «Сегодня»."
                "verified" -> "Перенос проверен · ${value.rows} строк, " +
                    "фотографий: ${value.photos}."
                else -> "Перенос прерван. Проверьте соединение и " +
                    "продолжите с сохранённой страницы."
            }
        }
    }
}
