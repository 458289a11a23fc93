/*
 * Keeps, for each health metric, an ordered list of source identifiers in the profile journal
 * under "health_sources", and turns source identifiers into display labels. The read and order
 * functions return the stored list, and order uses the profile from SyncState. The save function
 * checks the input and the session before it writes the same list to both PhoneRepository and
 * LocalHealthStore. The label and installed functions ask the PackageManager only for packages
 * outside the built-in cases.
 */
package com.lorlatro.healthbridge

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Порядок источников здоровья по типу данных ("steps", "sleep").
object HealthSourcePreferences {
    /**
     * This identifier names no package, so installed() skips it and save() accepts it without the
     * package-name pattern.
     */
    const val AUTO = "system"

    // Известные источники и их подписи; «Системный выбор» идёт последним.
    val names = linkedMapOf(
        "com.sec.android.app.shealth" to "Samsung Health",
        "com.google.android.apps.fitness" to "Google Fit",
        "com.northcube.sleepcycle" to "Sleep Cycle",
        AUTO to "Все разрешённые · выбор Android",
    )

    /**
     * When the journal has no "health_sources" object, this returns an empty object, so callers
     * never get null.
     */
    fun read(c: Context, profile: String): JSONObject =
        PhoneRepository.journal(c, profile).optJSONObject("health_sources") ?: JSONObject()

    /**
     * Returns null when there is no active profile or no array is stored for the metric. A stored
     * empty array gives an empty list.
     */
    fun order(c: Context, metric: String): List<String>? {
        val profile = SyncState.profile(c) ?: return null
        return read(c, profile).optJSONArray(metric)?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        }
    }

    fun save(c: Context, profile: String, metric: String, order: List<String>) {
        // Only "steps" and "sleep" are accepted, with at most 50 entries.
        require(metric in setOf("steps", "sleep") && order.size <= 50)
        // Duplicates are rejected. For example, ["android","android"] becomes ["android"] after
        // distinct, which differs from the input, so require throws.
        require(order.distinct() == order)
        order.forEach {
            // Each entry must be AUTO, "android" or a dotted name with at least two segments.
            // "com.example" passes and "example" fails.
            require(it == AUTO || it == "android" || Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+").matches(it))
        }
        // All checks run before any write. The check throws unless the session's current profile
        // is the given one.
        check(PhoneSession.current(c) == profile)
        PhoneRepository.change(c, profile) { it.mapAt("health_sources").put(metric, JSONArray(order)) }
        // Тот же порядок передаётся в локальное хранилище в виде JSON-строки.
        LocalHealthStore.selectSources(c, profile, metric, JSONArray(order).toString())
    }

    /**
     * Tries the known names first, then the built-in phone source, then the PackageManager label.
     * It falls back to the raw identifier on any failure.
     */
    fun label(c: Context, pkg: String): String {
        names[pkg]?.let { return it }
        // Встроенный Android-источник: сам смартфон. PackageManager не
        // запрашивается.
        if (pkg == "android" || pkg.startsWith("com.android.healthconnect.phone.")) {
            return "Этот телефон"
        }
        return try {
            val info = c.packageManager.getApplicationInfo(pkg, 0)
            c.packageManager.getApplicationLabel(info).toString()
        } catch (_: Throwable) { pkg }
    }

    /**
     * Keeps only the known packages that the PackageManager resolves.
     */
    fun installed(c: Context): List<String> = names.keys.filter { pkg ->
        pkg != AUTO && runCatching { c.packageManager.getApplicationInfo(pkg, 0) }.isSuccess
    }
}
