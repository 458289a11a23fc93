/*
 * The colour themes of the native screens, keyed by the journal's "appearance" value. Each key is
 * also the asset folder home/<key>/ of the theme's pictures. "moon" is the starting theme and uses
 * the entrance screen's colours, "voxel" is the fallback for a missing or unknown appearance and
 * draws bold labels in a monospace face, and "gravity" is the light theme that the sync migration
 * maps other appearances to.
 */
package com.lorlatro.healthbridge

internal val palettes: Map<String, Ink> = mapOf(
    // Night blue with warm gold, as on the entrance screen (BetaEntryLayout).
    "moon" to Ink(
        bg = 0xFF101827.toInt(), paper = 0xFF182437.toInt(), text = 0xFFFCF4E6.toInt(),
        muted = 0xFFAFBCCC.toInt(), accent = 0xFFEDCA91.toInt(), line = 0xFF3B4C62.toInt(),
        onAccent = 0xFF282333.toInt(), corner = 18,
    ),
    // Light paper with a deep blue accent.
    "gravity" to Ink(
        bg = 0xFFF3F0EA.toInt(), paper = 0xFFFFFFFF.toInt(), text = 0xFF1D2230.toInt(),
        muted = 0xFF5C6270.toInt(), accent = 0xFF3F51B5.toInt(), line = 0xFFD8D3C8.toInt(),
        onAccent = 0xFFFFFFFF.toInt(), corner = 14,
    ),
    // Dark green blocks with near-square corners.
    "voxel" to Ink(
        bg = 0xFF0F1A13.toInt(), paper = 0xFF17271C.toInt(), text = 0xFFE3F4DF.toInt(),
        muted = 0xFF9BB69F.toInt(), accent = 0xFF7BD88F.toInt(), line = 0xFF2E4935.toInt(),
        onAccent = 0xFF0F1A13.toInt(), corner = 3,
    ),
)
