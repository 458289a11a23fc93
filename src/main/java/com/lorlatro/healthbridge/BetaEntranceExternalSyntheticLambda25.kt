/*
 * Holds three edit fields, an entrance, a boolean holder and a URI, and invoking it passes them on
 * unchanged to BetaEntrance.applyEntryFields and returns its result.
 */
package com.lorlatro.healthbridge

import android.net.Uri
import android.widget.EditText
import kotlin.jvm.internal.Ref

class BetaEntranceExternalSyntheticLambda25(
    val text: EditText,
    val entrance: BetaEntrance,
    val text1: EditText,
    val text2: EditText,
    val text3: EditText,
    val ref: Ref.BooleanRef,
    val uri: Uri,
) : () -> Any? {
    override fun invoke(): Any? = BetaEntrance.applyEntryFields(
        text,
        entrance,
        text1,
        text2,
        text3,
        ref,
        uri,
    )
}
