/*
 * Handles beta-only settings requests chosen by action name. Lookups read a JSON snapshot from
 * LocalBetaStore, and changes are written through LocalBetaStore.edit. Avatars come from a fixed
 * code-to-label map. Children are stored under "children" by a generated id, and tasks under
 * phone_tables.home_child_tasks by task id. familyState builds a revision hash that betaFamilyRead
 * returns and betaFamilyCommit requires back unchanged, so a commit based on stale data fails.
 */
package com.lorlatro.healthbridge

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

object BetaFeatures {
    /**
     * linkedMapOf keeps insertion order, so betaCatalog lists avatars in this order; its keys are
     * also the only codes accepted for a child's avatar.
     */
    private val avatarNames = linkedMapOf(
        "owl" to "Сова", "fox" to "Лиса", "cat" to "Кот", "bear" to "Медведь", "deer" to "Олень", "raven" to "Ворон",
        "botanical_moon" to "Лунный сад", "moon_forest" to "Лунный лес"
    )

    /**
     * getValue throws for a code missing from avatarNames. A code with an underscore, such as
     * botanical_moon, gets category "nature", while a plain one like owl gets "animal".
     */
    private fun avatar(code: String): JSONObject = JSONObject()
        .put("code", code).put("label", avatarNames.getValue(code))
        .put("asset_path", "/assets/avatars/base/$code.webp")
        .put("category", if (code.contains("_")) "nature" else "animal")
        .put("available", true).put("is_base", true)

    fun handle(context: Context, action: String, input: JSONObject): Any {
        // Every action requires the session to be "beta"; otherwise check throws before the store
        // is read.
        check(PhoneSession.current(context) == "beta")
        // This snapshot is read once; actions that write use the db handed to edit instead.
        val local = LocalBetaStore.read(context)
        return when (action) {
            "betaCatalog" -> JSONObject()
                .put("items", JSONArray(avatarNames.keys.map(::avatar)))
                .put("selected_code", local.optJSONObject("profile_overrides")?.optJSONObject("avatar")?.optString("code"))
            "betaChildren" -> JSONObject().put(
                "items",
                JSONArray(
                    local.optJSONObject("children")?.keys()?.asSequence()
                        ?.map { local.getJSONObject("children").getJSONObject(it) }?.toList().orEmpty()
                )
            )
            "betaChild" -> local.getJSONObject("children").getJSONObject(input.getString("id"))
            "betaWeatherConfig" -> JSONObject()
                .put("configured", local.has("weather_location"))
                .put("location", local.optJSONObject("weather_location") ?: JSONObject.NULL)
                .put("city_search", JSONObject().put("min_query_length", 2))
            "betaAvatar" -> {
                // avatar throws for an unknown code before edit runs, so nothing is stored in that
                // case.
                val code = input.getString("code")
                avatar(code).also { item ->
                    LocalBetaStore.edit(context) { db ->
                        db.mapAt("profile_overrides").put("avatar", item)
                    }
                }
            }
            "betaCreateChild" -> {
                // Creation needs the child_local_notice consent here and a pending confirmation in
                // the store further down.
                check(BetaConsents.accepted(context, "child_local_notice"))
                val id = UUID.randomUUID().toString()
                val nickname = input.getString("nickname").trim()
                // The trimmed nickname must have 1 to 40 characters, so a value of only spaces
                // fails.
                require(nickname.length in 1..40)
                // An empty value and the literal text "null" both mean no date. LocalDate.parse
                // throws on a malformed date, and a date after today fails while today itself
                // passes.
                val birth = input.optString("date_of_birth").takeIf { it.isNotBlank() && it != "null" }
                require(birth == null || !LocalDate.parse(birth).isAfter(LocalDate.now()))
                // An avatar_code outside avatarNames falls back to owl.
                val profile = JSONObject()
                    .put("nickname", nickname)
                    .put("date_of_birth", birth ?: JSONObject.NULL)
                    .put("sex", input.optString("sex", "unspecified"))
                    .put(
                        "avatar",
                        avatar(input.optString("avatar_code").takeIf { it in avatarNames } ?: "owl")
                    )
                // A new child starts at level 1 with 0 xp and empty lists; getJSONObject throws if
                // the snapshot has no child_local_notice.
                val child = JSONObject()
                    .put("child_id", id).put("profile", profile).put("display_name", nickname)
                    .put("progress", JSONObject().put("level", 1).put("xp", 0))
                    .put("permissions", JSONObject().put("medications", input.optBoolean("medications")).put("cycle", input.optBoolean("cycle")))
                    .put("tasks_summary", JSONObject().put("completed", 0).put("total", 0))
                    .put("tasks_today", JSONArray()).put("calendar", JSONArray()).put("habits", JSONArray())
                    .put("medications", JSONArray())
                    .put("wellbeing", JSONObject().put("today", JSONObject()).put("week", JSONObject()))
                    .put("local_notice", local.getJSONObject("local_notices").getJSONObject("child_local_notice"))
                // The range 0..900 also rejects a confirmation time later than now, and a missing
                // confirmation makes getString throw.
                LocalBetaStore.edit(context) {
                    // The pending confirmation is accepted for at most 15 minutes
                    check(Duration.between(Instant.parse(it.getString("pending_child_confirmation")), Instant.now()).seconds in 0..900)
                    // The child is stored and the confirmation removed in the same edit, so a
                    // second create without a new confirmation fails.
                    it.mapAt("children").put(id, child)
                    it.remove("pending_child_confirmation")
                }
                JSONObject().put("child_id", id)
            }
            "betaFamilyRead" -> familyState(local)
            "betaFamilyCommit" -> {
                val childPayload = input.getJSONObject("child")
                val id = childPayload.getString("child_id")
                val tasks = input.getJSONArray("tasks")
                // At most 5000 tasks are accepted, and the child's JSON text may have at most
                // 4,000,000 characters.
                require(tasks.length() <= 5_000 && childPayload.toString().length <= 4_000_000)
                // The revision is recomputed from the db given to edit, not from the earlier
                // snapshot, so it reflects what is stored now.
                LocalBetaStore.edit(context) { db ->
                    check(familyState(db).getString("revision") == input.getString("revision")) {
                        "Семейные данные изменились"
                    }
                    require(db.mapAt("children").has(id)) { "Профиль ребёнка не найден" }
                    val taskRows = db.mapAt("phone_tables").mapAt("home_child_tasks")
                    val parentId = db.getString("mobile_beta_id")
                    // Each task must name this child, and must name the store's mobile_beta_id as
                    // both parent and owner. A reused task id must already belong to this child.
                    // When a row fails, the rows before it have already been put into taskRows.
                    for (index in 0 until tasks.length()) {
                        val task = tasks.getJSONObject(index)
                        val taskId = task.getString("id")
                        require(
                            task.getString("child_id") == id &&
                                task.getString("parent_id") == parentId &&
                                task.getString("owner_id") == parentId
                        )
                        val previous = taskRows.optJSONObject(taskId)
                        require(previous == null || previous.optString("child_id") == id)
                        taskRows.put(taskId, task)
                    }
                    // The stored child is replaced wholesale by the payload.
                    db.mapAt("children").put(id, childPayload)
                }
                true
            }
            "betaWeatherSave" -> {
                val latitude = input.getDouble("p_latitude")
                val longitude = input.getDouble("p_longitude")
                // Both ranges are inclusive, so 90.0 and -180.0 pass.
                require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
                val timezone = input.optString("p_timezone").takeIf(String::isNotBlank) ?: "UTC"
                // ZoneId.of throws for an unknown zone id; a blank timezone has already become
                // UTC.
                ZoneId.of(timezone)
                val name = input.getString("p_name").trim()
                // The trimmed name must have 1 to 120 characters.
                require(name.length in 1..120)
                JSONObject()
                    .put("latitude", latitude).put("longitude", longitude).put("timezone", timezone)
                    .put("name", name).put("country", input.optString("p_country"))
                    .put("admin1", input.optString("p_admin1"))
                    .also { location ->
                        LocalBetaStore.edit(context) { it.put("weather_location", location) }
                    }
                    .let { location -> JSONObject().put("location", location) }
            }
            else -> error("Неизвестная настройка")
        }
    }

    /**
     * Missing sections count as empty. Only task rows that are JSON objects enter the list, and
     * the revision hashes the text of the children and the whole task table joined by "|", so a
     * change to any child or task row changes the hash input.
     */
    private fun familyState(state: JSONObject): JSONObject {
        val children = state.optJSONObject("children") ?: JSONObject()
        val tasksTable = state.optJSONObject("phone_tables")
            ?.optJSONObject("home_child_tasks") ?: JSONObject()
        val tasks = JSONArray(
            tasksTable.keys().asSequence().mapNotNull(tasksTable::optJSONObject).toList()
        )
        return JSONObject().put("children", children).put("tasks", tasks)
            .put("revision", SyncState.profileHash("$children|$tasksTable"))
    }
}
