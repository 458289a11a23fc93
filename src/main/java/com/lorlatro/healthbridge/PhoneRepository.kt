/*
 * Manages the phone's local profile data. It lists the known table sections, derives family
 * journal keys from parent-child links, and lets edits reach LocalBetaStore only for the open
 * session's profile. It also appends rows, filling in an id and a creation time when they are
 * absent.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal object PhoneRepository {
    val shelves = setOf(
        "calendar_events", "calendar_plans", "home_habits", "home_habit_versions",
        "home_habit_occurrences", "home_habit_pauses", "medications", "medication_intakes",
        "tarot_daily_cards", "home_daily_mood", "home_child_tasks",
        "home_child_task_occurrences", "home_child_rewards", "quit_sessions",
        "nicotine_events", "craving_events", "cycle_periods", "cycle_symptoms",
        "achievements", "view_profile", "view_permissions", "view_experience",
        "app_settings", "home_family_members"
    )

    fun snapshot(context: Context, profile: String): HomeSnapshot = HomeSnapshot.empty

    /** Ключ семейного журнала для активной связи, в которой участвует [actor]. */
    private fun familyKey(relation: JSONObject, actor: String): String? {
        val parent = text(relation, "parent_id")
        val child = text(relation, "child_id")
        // A key comes only from an active link in which the parent's or the child's hash equals
        // the actor. Any other status gives null.
        if (text(relation, "status") == "active" &&
            listOf(parent, child).any { SyncState.profileHash(it) == actor }
        ) {
            // Both ids must parse as UUIDs, otherwise there is no key.
            val parsed = runCatching {
                UUID.fromString(parent)
                UUID.fromString(child)
            }
            if (parsed.isFailure) return null
            // Hashes a versioned path of parent then child, so each pair maps to one journal.
            return SyncState.profileHash("home_os.family.notes.v1/$parent/$child")
        }
        return null
    }

    /**
     * The map is keyed by child_id. If two rows share a child, toMap keeps the later row's
     * journal.
     */
    fun familyJournals(context: Context, profile: String, snapshot: HomeSnapshot) =
        snapshot.rows("home_family_members").mapNotNull { row ->
            familyKey(row, profile)?.let { key ->
                text(row, "child_id") to PersonalArchiveStore.journal(context, key)
            }
        }.toMap()

    fun changeFamily(
        context: Context,
        profile: String,
        child: String,
        parentOnly: Boolean,
        action: (JSONObject) -> Unit
    ) {
        check(false)
    }

    fun journal(context: Context, profile: String): JSONObject {
        val db = LocalBetaStore.read(context)
        db.remove("local_beta_account_v1")
        return db
    }

    fun change(context: Context, profile: String, action: (JSONObject) -> Unit) {
        // Passes only when profile equals the open profile. A locked or expired session makes current
        // null, so the check throws.
        check(profile == PhoneSession.current(context)) { "Профиль закрыт" }
        LocalBetaStore.edit(context, action)
    }

    fun changeFromSync(context: Context, profile: String, action: (JSONObject) -> Unit) {
        error("Профиль закрыт")
    }

    fun append(db: JSONObject, section: String, row: JSONObject): JSONObject {
        // A missing or empty id or created_at gets a random UUID or the current ISO-8601 instant.
        // The same row object is both appended and returned.
        if (text(row, "id").isEmpty()) row.put("id", UUID.randomUUID().toString())
        if (text(row, "created_at").isEmpty()) row.put("created_at", Instant.now().toString())
        items(db, section).put(row)
        return row
    }
}
