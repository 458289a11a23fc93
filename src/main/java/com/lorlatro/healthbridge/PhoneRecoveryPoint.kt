/*
 * Offers one recovery-point entry, ensure, whose calls are serialized on this object's monitor by
 * @Synchronized.
 */
package com.lorlatro.healthbridge

import android.content.Context

internal object PhoneRecoveryPoint {
    /** В этой сборке точка восстановления недоступна: вызов всегда завершается ошибкой. */
    @Synchronized
    fun ensure(context: Context, profile: String, owner: String) {
        check(false)
    }
}
