/*
 * Callers of open must treat the sealed source as absent.
 */
package com.lorlatro.healthbridge

import android.content.Context

/** No bundled delivery is available; always returns null. */
internal object BundledDelivery {
    fun open(context: Context, api: SupabaseApi, profile: String): PersonalDataPort.SealedSource? = null
}
