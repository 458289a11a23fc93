/*
 * Erases the profile's imported library on the IO dispatcher. It then locks the session, clears
 * the confirmed profile and history, and closes the activity.
 */
package com.lorlatro.healthbridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmLibraryEraseJob(
    activity: HealthSettingsActivity,
    profile: String,
) {
    try {
        withContext(Dispatchers.IO) {
            val identity = PhoneIdentity.read(activity, profile)
            PhoneMedicalData(activity, profile, identity)
                .eraseImportedLibrary()
        }
        // Reached only when the erase finished without throwing; any failure shows the error text
        // instead.
        PhoneSession.lock()
        activity.confirmedProfile = null
        activity.history.clear()
        activity.finish()
    } catch (_: Exception) {
        activity.refresh(
            "Не удалось удалить локальные импорты. " +
                "Проверьте профиль.",
        )
    }
}
