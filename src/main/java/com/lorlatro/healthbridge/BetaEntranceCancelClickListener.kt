/*
 * Resumes the waiting coroutine with null when the dialog button is clicked, the same result as a
 * cancelled prompt; nothing happens if it is no longer active.
 */
package com.lorlatro.healthbridge

import android.content.DialogInterface
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class BetaEntranceCancelClickListener(private val pending: CancellableContinuation<Cipher?>) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (pending.isActive) pending.resume(null)
    }
}
