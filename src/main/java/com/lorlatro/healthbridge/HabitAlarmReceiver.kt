/*
 * Receives the reminder alarms and the boot broadcast. The habit alarm runs HabitReminders.tick and
 * the medication alarm runs MedicationReminders.tick; after a reboot, when every alarm is gone,
 * both re-arm from their stored state. Both ticks are synchronous and short, so no goAsync is
 * needed.
 */
package com.lorlatro.healthbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HabitAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "app.homeos.HABIT_DUE" -> HabitReminders.tick(context)
            MedicationReminders.DUE -> MedicationReminders.tick(context)
            Intent.ACTION_BOOT_COMPLETED -> {
                HabitReminders.restore(context)
                MedicationReminders.tick(context)
            }
        }
    }
}
