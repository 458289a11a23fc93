/*
 * Picks a health total by source priority and classifies JSON rows by origin. The read function
 * calls the fallback only when the first reader returns null, and it tags the result with its
 * source string. The label function builds on isSamsung.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

object HealthSourcePriority {
    const val SAMSUNG_PACKAGE = "com.sec.android.app.shealth"

    // Сначала Samsung, затем fallback; если оба пусты — итог null.
    suspend fun <T : Any> read(
        samsung: suspend () -> T?,
        fallback: suspend () -> T?,
    ): SourcedHealthTotal<T>? =
        samsung()?.let { SourcedHealthTotal(it, "samsung_health") }
            ?: fallback()?.let { SourcedHealthTotal(it, "health_connect") }

    /**
     * A null row gives false, because every safe call then yields null.
     */
    fun isSamsung(row: JSONObject?): Boolean {
        val m = row?.optJSONObject("metadata")
        return row?.optString("source") == "samsung_health" ||
            row?.optString("data_origin") == SAMSUNG_PACKAGE ||
            row?.optString("provider") == "samsung_health" ||
            m?.optString("data_provider") == "samsung_health" ||
            m?.optString("data_origin") == SAMSUNG_PACKAGE ||
            m?.optString("step_source") == "samsung_health"
    }

    /**
     * The SAMSUNG_PACKAGE match takes precedence over a "health_connect" source.
     */
    fun label(row: JSONObject?): String = when {
        isSamsung(row) -> "Samsung Health через Health Connect"
        row?.optString("source") == "health_connect" -> "Health Connect · другие источники"
        else -> "Health Connect · источник не определён"
    }
}
