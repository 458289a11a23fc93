/*
 * JSON helpers and date normalization. text returns an empty string for a missing or null key.
 */
package com.lorlatro.healthbridge

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim()
fun JSONObject.list(key: String) = DailyTotals.rows(this, key)
/**
 * A missing array or map is created and put into the receiver, so later edits through the returned
 * object are kept in the receiver.
 */
fun JSONObject.items(key: String) = optJSONArray(key) ?: JSONArray().also { put(key, it) }
fun JSONObject.mapAt(key: String) = optJSONObject(key) ?: JSONObject().also { put(key, it) }
fun JSONObject.overlay(changes: JSONObject?): JSONObject {
    if (changes == null) return this
    // The string round-trip copies the receiver so it stays unchanged, and keys in changes
    // overwrite existing keys.
    val result = JSONObject(toString())
    changes.keys().forEach { result.put(it, changes.get(it)) }
    return result
}

/**
 * Accepts an ISO instant, converted to a date in zone, or a plain ISO date. Any other input gives
 * an empty string.
 */
fun dateOf(raw: String, zone: ZoneId = ZoneId.systemDefault()) = if (raw.isBlank()) "" else
    runCatching { Instant.parse(raw).atZone(zone).toLocalDate().toString() }
        .getOrElse { runCatching { LocalDate.parse(raw).toString() }.getOrDefault("") }
