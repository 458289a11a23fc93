/*
 * Holds four edit fields, an entrance, a boolean holder and a URI, and invoking it passes them on
 * unchanged to BetaEntrance.applyEntryFields and returns its result.
 */
package com.lorlatro.healthbridge

import android.net.Uri
import android.widget.EditText
import kotlin.jvm.internal.Ref

class BetaEntranceRestoreClick(
    val password: EditText,
    val entrance: BetaEntrance,
    val identity: EditText,
    val newPassword: EditText,
    val confirm: EditText,
    val consent: Ref.BooleanRef,
    val uri: Uri,
) : () -> Any? {
    override fun invoke(): Any? = BetaEntrance.applyEntryFields(
        password,
        entrance,
        identity,
        newPassword,
        confirm,
        consent,
        uri,
    )
}
