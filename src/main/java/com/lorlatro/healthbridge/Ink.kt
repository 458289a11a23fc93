/*
 * Groups the colour values and the corner value for a visual theme.
 */
package com.lorlatro.healthbridge

data class Ink(
    val bg: Int,
    val paper: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val line: Int,
    val onAccent: Int,
    val corner: Int,
)
