/*
 * Decides whether two JSON records hold the same content, for the sync journal, the record sync,
 * the read-model heads and the health merge. Objects match when they have the same keys with
 * matching values in any key order, arrays when their items match in order, and numbers when
 * their values are equal whatever boxed type they parsed into. No field is ignored: callers strip
 * what must not count before comparing.
 */
package com.lorlatro.healthbridge

import org.json.JSONArray
import org.json.JSONObject

object TerritorySyncPolicy {
    /** Null equals only null. */
    fun same(a: JSONObject?, b: JSONObject?): Boolean =
        if (a == null || b == null) a == null && b == null else value(a, b)

    private fun value(a: Any?, b: Any?): Boolean = when {
        a is JSONObject && b is JSONObject ->
            a.length() == b.length() &&
                a.keys().asSequence().all { b.has(it) && value(a.opt(it), b.opt(it)) }
        a is JSONArray && b is JSONArray ->
            a.length() == b.length() && (0 until a.length()).all { value(a.opt(it), b.opt(it)) }
        // A row re-read from text holds Integer where a fresh one holds Long: 5 and 5L match.
        a is Number && b is Number ->
            if (a.isWhole() && b.isWhole()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
        else -> a == b
    }

    private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte
}
