/*
 * Builds one profile's appearance record. It takes the settings row from the first source that has
 * one: phone tables, then sync_cloud, then the identity's own settings object. It then reads that
 * row's UI node and limits style and lighting to known values, with fixed defaults.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal object PhonePresentation {
    fun resolve(db: JSONObject, identity: JSONObject): JSONObject {
        val profile = identity.getString("id")
        val viaTable = db.optJSONObject("phone_tables")
            ?.optJSONObject("app_settings")
            ?.optJSONObject(profile)
        val row = viaTable ?: db.optJSONObject("sync_cloud")
            ?.optJSONObject("app_settings")
            ?.optJSONObject(profile)
            ?: identity.optJSONObject("settings")
        val settings = row?.optJSONObject("settings")
        val ui = settings?.optJSONObject("ui")

        val global = text(db, "appearance")
        // An unknown or missing UI style falls through. For example, theme_style "neon" with
        // appearance "voxel" gives voxel, while an appearance of "classic" or none ends at
        // classic.
        val style = ui?.let { uiNode -> text(uiNode, "theme_style").takeIf { it in setOf("gravity", "classic", "voxel") } }
            ?: global.takeIf { it == "gravity" || it == "voxel" }
            ?: "classic"
        // Any theme_mode outside dark, light and system, including a missing UI node, gives dark.
        val lighting = ui?.let { uiNode -> text(uiNode, "theme_mode").takeIf { it in setOf("dark", "light", "system") } } ?: "dark"
        return JSONObject()
            .put("profile", profile)
            .put("style", style)
            .put("lighting", lighting)
            .put("dirty", false)
    }
}
