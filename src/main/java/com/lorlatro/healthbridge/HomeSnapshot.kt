/*
 * Holds the home screen's manifest and its named row lists, with accessors that never return null.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

data class HomeSnapshot(
    val manifest: JSONObject?,
    val data: Map<String, List<JSONObject>>
) {
    /**
     * An unknown name gives an empty list.
     */
    fun rows(name: String): List<JSONObject> = data[name].orEmpty()
    /**
     * Falls back to an empty object when the profile rows are empty.
     */
    val me: JSONObject get() = rows("view_profile").firstOrNull() ?: JSONObject()
    /**
     * Gives "" when there is no manifest.
     */
    val role: String get() = manifest?.text("role") ?: ""
    val permissions: JSONObject get() = rows("view_permissions").firstOrNull() ?: JSONObject()

    companion object {
        val empty = HomeSnapshot(null, emptyMap())
    }
}
