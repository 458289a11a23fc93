/*
 * Opens a profile after loading its identity and then its display detail on the IO dispatcher.
 * After each load, the call is dropped if generation no longer equals ticket or the session's
 * current profile is no longer that profile. Any failure other than cancellation locks the session
 * and shows a gate.
 */
package com.lorlatro.healthbridge

import java.util.concurrent.CancellationException
import java.security.GeneralSecurityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MobileHomeActivity.openWithTicket(ticket: Int, profile: String) {
    try {
        val identity = withContext(Dispatchers.IO) { PhoneIdentity.read(this@openWithTicket, profile) }
        // This check repeats after each suspension, because a newer request or a session change
        // may have happened while the IO ran.
        if (ticket != generation || PhoneSession.current(this) != profile) return
        val detail = withContext(Dispatchers.IO) { PhoneDisplayResolver(this@openWithTicket, profile, identity).execute() }
        if (ticket != generation || PhoneSession.current(this) != profile) return
        open(profile, identity, initialDisplay = detail)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (ticket != generation) return
        active = null
        PhoneSession.lock()
        // A decryption failure anywhere in the cause chain allows a reset.
        val denied = generateSequence<Throwable>(e) { it.cause }.any { it is GeneralSecurityException }
        gate(
            if (denied)
                "Не удалось расшифровать локальный профиль. Если данные перенесены с другого телефона, восстановите их из исходной копии. Сброс в настройках удалит локальные записи."
            else "Не удалось прочитать локальный профиль. Войдите ещё раз.",
            storageError = denied,
        )
    } finally {
        // Only the current request clears opening, so a stale request never resets a newer
        // request's flag.
        if (ticket == generation) opening = false
    }
}
