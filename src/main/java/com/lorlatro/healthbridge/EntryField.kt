/*
 * Declares one form field's settings: label, starting value and input options.
 */
package com.lorlatro.healthbridge

internal data class EntryField(
    val label: String,
    val initial: String = "",
    val number: Boolean = false,
    val decimal: Boolean = false,
    val multiline: Boolean = false,
    val dayPicker: Boolean = false,
)
