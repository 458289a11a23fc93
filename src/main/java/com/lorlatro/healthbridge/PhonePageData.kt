/*
 * Answers action requests from a phone UI for one signed-in profile. It reads and writes a local
 * JSON journal that is layered over an archived snapshot, cached web answers and restored medical
 * rows. handle picks a branch by action name and runs guard before and after it. Reads go through
 * rows or model, which merge their sources in a fixed order so later sources win. Writes go
 * through commit, which compares each record's before-value with the merged row and then stores
 * the result under the journal's phone_tables. Instance-level and dedicated locks keep cache
 * rebuilds, journal reads and commits from interleaving.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * identity must hold an "id" string, or construction throws from getString; role, permissions,
 * settings and campaign are read from it throughout.
 */
class PhonePageData(private val context: Context, private val profile: String, val identity: JSONObject) {
    private val api = SupabaseApi(TokenStore(context))
    /**
     * The account id is used as owner_id for every row this class writes and to filter rows that
     * belong to this user.
     */
    private val user = identity.getString("id")
    /**
     * Lazy, so the medical store is built only when a medical action, a weight history or an
     * adult's rows first need it.
     */
    private val medical by lazy { PhoneMedicalData(context, profile, identity) }
    /**
     * commit accepts only these tables.
     */
    private val writable = DeviceSyncJournal.tables.toSet()
    /**
     * rows and localRows accept these tables; the extra names can be read but never committed.
     */
    private val readable = writable + setOf(
        "cycle_symptom_catalog",
        "home_child_tasks",
        "data_imports",
        "nicotine_events",
        "craving_events",
        "quit_sessions",
        "quit_profile",
    )
    private val earlyLocks = ConcurrentHashMap<String, Any>()
    /**
     * Shared by syncTerritory and resolveTerritory so their campaign work never overlaps.
     */
    private val territoryLock = Any()
    private val migrationLock = Any()
    private val journalReadLock = Any()
    private var journalReadRevision = ""
    private var journalReadValue = JSONObject()

    /**
     * Journal reads run one at a time under journalReadLock; each call reads the current journal
     * again rather than keeping a copy.
     */
    private fun readJournal(): JSONObject = synchronized(journalReadLock) { PhoneRepository.journal(context, profile) }
    /**
     * In-memory rows per table, checked before the disk web cache; the record-sync callback clears
     * all of it and refreshTable clears one table.
     */
    private val earlyData = ConcurrentHashMap<String, JSONArray>()
    /**
     * The key includes role and the permissions JSON, so a change in either yields a different key
     * and earlier cached rows are not reused.
     */
    private fun earlyCacheKey(name: String) = SyncState.profileHash("early-v2/${identity.text("role")}/${identity.optJSONObject("permissions")}/$name")
    /**
     * Memory first, then the disk cache scoped by the profile hash; null means neither has the
     * table, which rows treats as "no cache".
     */
    private fun savedRows(name: String): JSONArray? = earlyData[name] ?: PersonalArchiveStore.webCache(context, SyncState.profileHash(profile), earlyCacheKey(name))?.let(::JSONArray)

    // No remote source is available here, so nothing new is loaded.
    private fun early(name: String): JSONArray = JSONArray()

    /**
     * Tables that may use the web cache or early as a source when no cloud overlay or archive
     * dataset exists; refreshTable accepts only these names.
     */
    private val earlyTables = setOf("calendar_events", "calendar_plans", "home_habits", "home_habit_versions", "home_habit_occurrences", "home_habit_pauses", "home_habit_reminders", "medications", "medication_intakes", "cycle_periods", "cycle_symptoms", "home_daily_mood", "app_state", "quit_sessions", "quit_profile", "nicotine_events", "craving_events")
    private fun prepareLegacy() {}
    /**
     * birthDateRows, archivedWeights and birthDateGeneration form one cache filled together by
     * archivedBirthDates, keyed on the archive manifest text.
     */
    private var birthDateRows: List<JSONObject> = emptyList()
    private var archivedWeights: List<JSONObject> = emptyList()
    /**
     * Both metric codes count as weight in weightHistory and in the archive scan.
     */
    private val weightCodes = setOf("weight", "weight_kg")
    private var birthDateGeneration: String? = null

    /**
     * Throws once the active session is no longer this profile; callers run it after slow steps so
     * work for a closed profile stops before it is stored or returned.
     */
    private fun guard() {
        if (PhoneSession.current(context) != profile) throw IllegalStateException("Профиль закрыт")
    }

    /**
     * The first lambda runs migration prep and projects medical rows before a sync; the second
     * drops the cached snapshot and early rows and saves display prefs again once sync has changed
     * data.
     */
    private val recordSync by lazy {
        DeviceRecordSync(context, profile, identity, {
            DeviceSyncMigration.prepare(context, profile, identity, reader())
            medical.projectForSync()
        }, { source = null; earlyData.clear(); saveDisplay() })
    }

    private fun reader(): PersonalArchiveStore.Reader? = null
    private fun online() = false

    /**
     * Adults return at once; for children, check and error throw IllegalStateException, and a
     * module flag that is missing counts as false. Example: a child whose modules are
     * {"calendar":true} may read calendar_events but is refused home_habits, because habits_tasks
     * is absent.
     */
    private fun permitted(name: String) {
        if (identity.text("role") != "child") return
        val permissions = identity.optJSONObject("permissions")
        val modules = permissions?.optJSONObject("modules") ?: JSONObject()
        // These quit and import tables are closed to children whatever their module flags say.
        check(name !in setOf("quit_sessions", "quit_profile", "nicotine_events", "craving_events", "data_imports")) { "Раздел закрыт" }
        // Children are refused the medical tables here whatever their modules say.
        if (name == "medical_documents" || name == "lab_results" || name == "medical_entries") error("Медицинские документы доступны через разрешённый семейный раздел")
        if (name.startsWith("calendar_")) check(modules.optBoolean("calendar"))
        if (name.startsWith("home_habit")) check(modules.optBoolean("habits_tasks"))
        if (name.startsWith("cycle_")) check(modules.optBoolean("cycle"))
        if (name.startsWith("medication")) check(modules.optBoolean("medications"))
    }

    /**
     * Primary key per table, used to merge, override and delete rows; daily mood is keyed by date,
     * settings and quit_profile by owner, app_state by app_id. A blank key makes rows drop the
     * row.
     */
    private fun key(name: String, row: JSONObject) = when (name) {
        "home_daily_mood" -> row.text("mood_date")
        "app_settings" -> row.text("owner_id")
        "quit_profile" -> row.text("owner_id")
        "app_state" -> row.text("app_id")
        else -> row.text("id")
    }

    /**
     * Volatile so that a null set after a health or record sync on another thread is seen by the
     * next model call, which then reloads the snapshot.
     */
    @Volatile private var source: HomeSnapshot? = null
    /**
     * Builds the home model: cached or fresh snapshot, then sync_cloud tables, then per-row phone
     * edits, plus local health data.
     */
    private fun model(): PhoneModel {
        val archive = reader()
        // The cached snapshot is reused only while its manifest created_at equals the archive's;
        // when both sides give null they also match and the cache is kept.
        val snapshot = source?.takeIf { it.manifest?.text("created_at") == archive?.manifest?.text("created_at") } ?: PhoneRepository.snapshot(context, profile).also { source = it }
        val journal = readJournal()
        val data = snapshot.data.toMutableMap()
        // A sync_cloud table replaces the snapshot table as a whole, and only names listed in
        // PhoneRepository.shelves are taken.
        journal.optJSONObject("sync_cloud")?.keys()?.forEach { key -> if (key in PhoneRepository.shelves) data[key] = journal.getJSONObject("sync_cloud").getJSONObject(key).let { table -> table.keys().asSequence().mapNotNull { table.optJSONObject(it) }.toList() } }
        // phone_tables holds per-row edits: an object entry replaces or adds the row with that
        // key, a JSON null entry removes it. Example: {"a":{...},"b":null} upserts a and deletes
        // b.
        journal.optJSONObject("phone_tables")?.keys()?.forEach { name -> if (name in PhoneRepository.shelves) {
            // A missing table starts empty, so edits can still add rows to it.
            val current = (data[name] ?: emptyList()).associateBy { key(name, it) }.toMutableMap()
            val stored = journal.getJSONObject("phone_tables").getJSONObject(name)
            stored.keys().forEach { id -> stored.optJSONObject(id)?.let { current[id] = it } ?: current.remove(id) }
            data[name] = current.values.toList()
        } }
        return PhoneModel(HomeSnapshot(snapshot.manifest, data), journal, LocalHealthStore.read(context, profile), true)
    }

    @Volatile private var migrationReady = false

    /**
     * Builds the bootstrap payload: account, daily metrics, profile overrides, day card, sync
     * state and progress acknowledgement fields.
     */
    private fun nativeModel(): JSONObject {
        val value = model()
        val today = LocalDate.now()
        val journal = value.journal
        val weight = value.weight()
        // Only the first entry of each metric is sent; provider is "manual" when the entry is
        // manual, even if samsung is also set, otherwise samsung_health or health_connect.
        val daily = JSONObject()
            .put("steps", value.metric(DailyMetric.STEPS).firstOrNull()?.let { day -> JSONObject().put("date", day.day.toString()).put("value", day.value).put("manual", day.manual).put("selected", day.selected).put("recorded_at", day.recorded.toString()).put("source", day.origin).put("provider", if (day.manual) "manual" else if (day.samsung) "samsung_health" else "health_connect") })
            .put("sleep", value.metric(DailyMetric.SLEEP).firstOrNull()?.let { day -> JSONObject().put("date", day.day.toString()).put("value", day.value).put("manual", day.manual).put("selected", day.selected).put("recorded_at", day.recorded.toString()).put("source", day.origin).put("provider", if (day.manual) "manual" else if (day.samsung) "samsung_health" else "health_connect") })
        // Profile settings come from the first app_settings row, or an empty object when there is
        // none.
        val profilePayload = value.source.rows("app_settings").firstOrNull()?.optJSONObject("settings")?.optJSONObject("profile") ?: JSONObject()
        val profileOverrides = profilePayload.overlay(journal.optJSONObject("profile_overrides"))
        // An explicit sex decides the cycle feature, and only "female" turns it on; without one,
        // the journal's cycle_enabled flag is used. Example: sex "unspecified" gives false even if
        // cycle_enabled is true.
        val cycle = if (profileOverrides.has("sex")) profileOverrides.text("sex") == "female" else journal.optBoolean("cycle_enabled")
        profileOverrides.put("features", JSONObject().put("cycle", cycle).put("cycle_calendar", cycle))
        // Weight is added only when the model has a measurement, so the UI must handle daily
        // without it.
        if (weight != null) daily.put("weight", JSONObject().put("value", weight.kg).put("date", weight.measuredAt.toString()).put("manual", weight.confirmedManual))
        // changed lists the tables with local edits, campaignEdited reports a local quit:campaign
        // row, and recordsReady means sync_cloud already has health_events.
        return JSONObject()
            .put("account", identity)
            .put("beta", true)
            .put("localWeightHistory", true)
            .put("online", online())
            .put("daily", daily)
            .put("verified", value.source.manifest?.optBoolean("verified") == true)
            .put("count", value.source.manifest?.optInt("rows") ?: 0)
            .put("campaignEdited", journal.optJSONObject("phone_tables")?.optJSONObject("app_state")?.has("quit:campaign") == true)
            .put("changed", JSONArray(journal.optJSONObject("phone_tables")?.keys()?.asSequence()?.toList() ?: emptyList<String>()))
            .put("theme", journal.text("appearance"))
            .put("day", today.toString())
            .put("zone", ZoneId.systemDefault().id)
            .put("nickname", value.name)
            .put("card", value.dayCard(today))
            .put("habit_marks", journal.optJSONObject("habit_marks"))
            .put("profile", value.source.me)
            .put("profileOverrides", profileOverrides)
            .put("progress", value.source.rows("view_experience").firstOrNull())
            .put("recordsReady", journal.optJSONObject("sync_cloud")?.has("health_events") == true)
            .put("territorySync", (journal.optJSONObject("territory_sync") ?: JSONObject()).overlay(JSONObject().put("transport", "encrypted_folder")))
            .put("deviceSync", journal.optJSONObject("device_sync"))
            .put("progressAckLevel", journal.optInt("progress_ack_level"))
            .put("progressAckPending", journal.optBoolean("progress_ack_pending"))
    }

    /**
     * Synchronized so that two callers never scan the archive at once or see half-updated lists; a
     * null reader gives an empty list and leaves the cache untouched.
     */
    @Synchronized
    private fun archivedBirthDates(value: PersonalArchiveStore.Reader?) = value?.let { reader ->
        val generation = reader.manifest.toString()
        // The whole manifest text is the generation, so any manifest change forces a rescan and an
        // unchanged manifest reuses the cached lists.
        if (generation != birthDateGeneration) {
            val extractor = ProfileBirthDates(user)
            val weights = mutableListOf<JSONObject>()
            // One pass collects birth-date rows through ProfileBirthDates and this user's weight
            // rows; guard runs per row so a long scan stops with an exception as soon as the
            // profile is closed.
            reader.forEachRow("health_measurements") { row -> guard(); extractor.accept(row); if (row.text("owner_id") == user && row.text("metric_code") in weightCodes) weights += row; true }
            // The fields are assigned only after the final guard, so an aborted scan keeps the
            // previous cache and generation and the next call scans again.
            guard(); archivedWeights = weights; birthDateRows = extractor.rows(); birthDateGeneration = generation
        }
        birthDateRows
    } ?: emptyList()

    /**
     * Merges weight rows from several stores into one map keyed by id and returns up to ten valid
     * measurements taken before the end of the given day.
     */
    @Synchronized
    private fun weightHistory(day: LocalDate, zone: ZoneId): JSONObject {
        // Only adults get a history; other roles get IllegalArgumentException.
        require(identity.text("role") == "adult")
        val journal = readJournal()
        val synced = journal.optJSONObject("sync_cloud")?.optJSONObject("health_measurements")
        val archive = reader()
        val rows = linkedMapOf<String, JSONObject>()
        val versions = journal.optJSONObject("sync_versions")?.optJSONObject("health_measurements")
        // Keeps only this user's weight rows that have a non-blank id; a later accept with the
        // same id replaces the earlier row.
        fun accept(row: JSONObject) { if (row.text("owner_id") == user && row.text("metric_code") in weightCodes && row.text("id").isNotBlank()) rows[row.text("id")] = row }
        // Restored medical rows come first, skipping any id marked deleted in sync_versions.
        medical.restoredRows("health_measurements").forEach {
            if (versions?.optJSONObject(it.text("id"))?.optBoolean("deleted") == true) return@forEach
            accept(it)
        }
        // Synced cloud rows override restored rows with the same id; the archive is read only when
        // there is no synced table, and calling archivedBirthDates refills archivedWeights.
        if (synced != null) synced.keys().forEach { synced.optJSONObject(it)?.let(::accept) }
        else if (archive != null) { archivedBirthDates(archive); archivedWeights.forEach(::accept) }
        val health = LocalHealthStore.read(context, profile)
        // Manual weights and health-store weights only fill ids not seen yet and not marked
        // deleted, and they are converted to measurement shape (kg to value_numeric, unit_raw
        // "kg").
        journal.list("manual_weights").forEach { row ->
            val id = row.text("id").ifBlank { DeviceSyncMigration.stable("$user/weight/$row") }
            if (!rows.containsKey(id) && versions?.optJSONObject(id)?.optBoolean("deleted") != true) rows[id] = JSONObject().put("measured_at", row.opt("measured_at")).put("value_numeric", row.opt("kg")).put("unit_raw", "kg").put("verified", row.optBoolean("confirmed"))
        }
        DailyTotals.rows(health, "weights").forEach { row ->
            val sourceId = row.text("id")
            // Health-store weights without a source id are skipped, because no stable id can be
            // derived for them.
            if (sourceId.isBlank()) return@forEach
            val id = DeviceSyncMigration.stable("$user/$sourceId")
            if (!rows.containsKey(id) && versions?.optJSONObject(id)?.optBoolean("deleted") != true) rows[id] = JSONObject().put("measured_at", row.opt("measured_at")).put("value_numeric", row.opt("value_kg")).put("unit_raw", "kg")
        }
        // Local edits are applied last: each id is removed, then put back only if its entry is an
        // object that passes accept, so a null entry deletes the row.
        journal.optJSONObject("phone_tables")?.optJSONObject("health_measurements")?.let { tombstones ->
            tombstones.keys().forEach { id -> rows.remove(id); tombstones.optJSONObject(id)?.let(::accept) }
        }
        // Exclusive upper bound: for day D it is midnight starting D+1 in zone, so every
        // measurement on D counts.
        val end = day.plusDays(1).atStartOfDay(zone).toInstant()
        // Pairs are sorted by time ascending and only the ten latest are kept, so the series runs
        // oldest to newest within the most recent ten.
        val series = rows.values.mapNotNull { row ->
            val measured = row.optDouble("value_numeric", Double.NaN)
            // unit_normalized is preferred over unit_raw and lowercased with the root locale, so
            // "KG" is accepted.
            val unit = row.text("unit_normalized").ifBlank { row.text("unit_raw") }.lowercase(Locale.ROOT)
            // A missing or unparsable measured_at throws inside runCatching and drops the row
            // instead of failing the call.
            val at = runCatching { Instant.parse(row.getString("measured_at")) }.getOrNull()
            // Rows are dropped when the value is not positive and finite, the time is at or after
            // end, or the unit is not blank, "kg" or "кг".
            if (!measured.isFinite() || measured <= 0 || at == null || !at.isBefore(end) || unit !in setOf("", "kg", "кг")) null
            else at to JSONObject().put("measured_at", at.toString()).put("value", measured).put("verified", row.optBoolean("verified")).put("unit_raw_present", row.text("unit_raw").isNotBlank())
        }.sortedBy { it.first }.takeLast(10).map { it.second }
        // complete is always true in this result.
        return JSONObject().put("complete", true).put("series", JSONArray(series))
    }

    /**
     * Merged read of one table, in order of precedence: identity seeds, then cloud overlay or
     * cached/archived/early rows, then restored medical rows that fill gaps, then combined local
     * lists, and finally per-row phone edits.
     */
    private fun rows(name: String, journal: JSONObject? = null): JSONArray {
        require(name in readable)
        permitted(name)
        // A caller can pass one journal so several tables are read from the same journal state, as
        // progressSnapshot does.
        val journal = journal ?: readJournal()
        val rows = linkedMapOf<String, JSONObject>()
        // Rows with a blank key are dropped; a later source with the same key replaces the earlier
        // row but keeps its place in the map.
        fun accept(row: JSONObject) { key(name, row).takeIf(String::isNotBlank)?.let { rows[it] = row } }
        // Settings and campaign from the identity seed the table with owner_id forced to this
        // user.
        if (name == "app_settings") identity.optJSONObject("settings")?.let { accept(it.overlay(JSONObject().put("owner_id", user))) }
        if (name == "app_state") identity.optJSONObject("campaign")?.let { accept(it.overlay(JSONObject().put("owner_id", user))) }
        val archive = reader()
        val overlay = journal.optJSONObject("sync_cloud")?.optJSONObject(name)
        // A cloud overlay is the authoritative base, so the identity seeds are cleared before its
        // rows are accepted.
        if (overlay != null) {
            rows.clear()
            overlay.keys().forEach { overlay.optJSONObject(it)?.let(::accept) }
        } else if (name == "health_measurements") archivedBirthDates(archive).forEach(::accept)
        // Fallback order for other tables without an overlay is saved cache (early tables only),
        // then the archive dataset, then early; health_measurements and sleep_sessions take none
        // of them.
        if (overlay == null && name !in setOf("health_measurements", "sleep_sessions")) {
            val cached = if (name in earlyTables) savedRows(name) else null
            if (cached != null) for (index in 0 until cached.length()) accept(cached.getJSONObject(index))
            else if (archive?.datasets?.has(name) == true) archive.forEachRow(name) { row -> accept(row); true }
            else if (name in earlyTables) {
                val fetched = try {
                    early(name)
                } catch (error: Exception) {
                    // A failed fetch for app_state is tolerated when identity already seeded a
                    // row; for any other case the error is rethrown.
                    if (name == "app_state" && rows.isNotEmpty()) JSONArray() else throw error
                }
                for (index in 0 until fetched.length()) accept(fetched.getJSONObject(index))
            }
        }
        // For adults, restored medical rows are added only when their key is non-blank, not marked
        // deleted and not already present, so they fill gaps without overriding; app_state reads
        // the quit_campaign store, and health_measurements takes only date_of_birth rows.
        if (identity.text("role") == "adult") {
            medical.restoredRows(if (name == "app_state") "quit_campaign" else name).forEach {
                if (name == "health_measurements" && it.text("metric_code") != "date_of_birth") return@forEach
                val rowKey = key(name, it)
                val version = journal.optJSONObject("sync_versions")?.optJSONObject(name)?.optJSONObject(rowKey)
                if (rowKey.isNotEmpty() && version?.optBoolean("deleted") != true && !rows.containsKey(rowKey)) accept(it)
            }
        }
        // A temporary model over the merged rows lets combined merge them with the journal's local
        // lists and edits.
        val value = PhoneModel(HomeSnapshot(archive?.manifest, mapOf(name to rows.values.toList())), journal, null, true)
        val combined = when (name) {
            "calendar_events" -> value.combined("calendar_events", "events", "event_edits")
            "home_habits" -> value.combined("home_habits", "habits", "habit_edits")
            "medications" -> value.combined("medications", "local_medications", "med_edits")
            "medication_intakes" -> journal.list("local_intakes")
            "cycle_periods" -> journal.list("local_periods")
            else -> emptyList()
        }
        // For these three tables the combined list replaces the merged rows, so rows it leaves out
        // are dropped; intakes and periods are added on top instead.
        if (name in setOf("calendar_events", "medications", "home_habits")) rows.clear()
        combined.forEach { row ->
            val local = row.overlay(JSONObject().put("owner_id", user))
            if (name == "calendar_events" && local.text("event_date").isEmpty()) local.put("event_date", local.text("date"))
            accept(local)
        }
        // Phone edits come last so they win over every other source; a null entry deletes the key.
        journal.optJSONObject("phone_tables")?.optJSONObject(name)?.let { tombstones ->
            tombstones.keys().forEach { id ->
                val row = tombstones.optJSONObject(id)
                if (row == null) rows.remove(id) else accept(row)
            }
        }
        // app_state always ends with a quit:campaign row if one can be found: first in the saved
        // cache, otherwise from the identity's campaign.
        if (name == "app_state" && "quit:campaign" !in rows) {
            val stored = savedRows(name)
            val fallback = stored?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }.firstOrNull { it.text("app_id") == "quit:campaign" }
                    ?: identity.optJSONObject("campaign")
            } ?: identity.optJSONObject("campaign")
            fallback?.let { accept(it.overlay(JSONObject().put("owner_id", user))) }
        }
        // Row order is first-insertion order, because later overwrites keep their slot.
        return JSONArray(rows.values.toList())
    }

    /**
     * Writes a batch for one table: every record is validated first, then all are written in one
     * journal change, so one bad record leaves the journal unchanged. Synchronized so two commits
     * never check against the same rows.
     */
    @Synchronized
    private fun commit(input: JSONObject): Boolean {
        val table = input.getString("table")
        require(table in writable)
        permitted(table)
        val records = input.getJSONArray("records")
        // At most 200 records per call.
        require(records.length() <= 200)
        // The merged view, the same one the UI reads, is what before-values are compared against.
        val rows = rows(table)
        val known = (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { key(table, it) }
        val prepared = (0 until records.length()).map { index ->
            val item = records.getJSONObject(index)
            val key = item.getString("key")
            // Keys must be 1 to 180 characters.
            require(key.isNotBlank() && key.length <= 180)
            val before = item.optJSONObject("before")
            val after = item.optJSONObject("after")
            val current = known[key]
            // Compares JSON text; a new row sends before as null and passes only while no row
            // exists under that key. If another write created it meanwhile, the check throws.
            check(before?.toString() == current?.toString()) { "Запись изменилась" }
            if (after != null) {
                // The after row must carry the same key, and any owner_id it has must be this
                // user.
                require(key(table, after) == key && (!after.has("owner_id") || after.text("owner_id") == user))
                // Child tasks can be written only by an adult naming themself as parent.
                if (table == "home_child_tasks") {
                    require(identity.text("role") == "adult" && after.text("parent_id") == user)
                }
            }
            if (after != null && table == "sleep_sessions") {
                // Sleep must be whole minutes from 1 to 1440, end no more than 60 seconds in the
                // future and be marked home_os_manual. Example: 480.5 minutes is rejected.
                val minutes = after.getDouble("sleep_minutes")
                require(minutes.isFinite() && minutes == minutes.toInt().toDouble() && minutes in 1.0..1_440.0)
                val ended = Instant.parse(after.getString("ended_at"))
                require(!ended.isAfter(Instant.now().plusSeconds(60)))
                require(after.optJSONObject("metadata")?.text("source") == "home_os_manual")
            }
            if (after != null && table == "health_measurements" && after.text("metric_code") == "step_count_daily") {
                // Daily steps must be a whole count from 0 to 200000, dated no later than today,
                // verified and manual. The date is taken in UTC but compared with the local today.
                val count = after.getDouble("value_numeric")
                require(count.isFinite() && count == count.toInt().toDouble() && count in 0.0..200_000.0)
                val observed = Instant.parse(after.getString("measured_at")).atZone(ZoneOffset.UTC).toLocalDate()
                require(!observed.isAfter(LocalDate.now()))
                require(after.optBoolean("verified") && after.optJSONObject("metadata")?.text("source") == "home_os_manual")
            }
            if (table == "app_state" && identity.text("role") == "child") {
                // Children may write only calendar:-prefixed keys or the weather location in
                // app_state.
                require(key.startsWith("calendar:") || key == "home:weather:location")
            }
            val now = Instant.now().toString()
            // New sleep and measurement rows always get the server time, replacing any created_at
            // they carry; other new rows get it only when they have none.
            if (after != null && current == null && (table == "sleep_sessions" || table == "health_measurements")) after.put("created_at", now)
            if (after != null) {
                if (current == null && !after.has("created_at")) after.put("created_at", now)
                if (table == "calendar_plans") {
                    // completed_at is stamped only when done changes to true, cleared when done is
                    // false, and left as is while a row stays done.
                    val completed = after.optBoolean("done") && current?.optBoolean("done") != true
                    if (completed) after.put("completed_at", now) else if (!after.optBoolean("done")) after.put("completed_at", JSONObject.NULL)
                }
            }
            // A null after is a deletion.
            key to after
        }
        guard()
        // Null values are stored as JSON null entries, which rows, model and weightHistory treat
        // as deletions.
        PhoneRepository.change(context, profile) { root -> val tables = root.mapAt("phone_tables"); val target = tables.mapAt(table); prepared.forEach { (key, value) ->
            target.put(key, value ?: JSONObject.NULL)
        } }
        if (table == "app_settings") saveDisplay()
        // Medication reminder errors are swallowed so they cannot undo a commit that is already
        // written.
        if (table in setOf("medications", "medication_intakes")) runCatching { MedicationReminders.sync(context, profile, rows("medications"), rows("medication_intakes")) }
        if (table.startsWith("home_habit")) syncHabitReminders()
        return true
    }

    /**
     * Rebuilds habit reminders from the merged habit tables and reports whether reminders are
     * allowed.
     */
    private fun syncHabitReminders(): Boolean {
        HabitReminders.sync(context, profile, rows("home_habits"), rows("home_habit_versions"), rows("home_habit_pauses"), rows("home_habit_occurrences"), rows("home_habit_reminders"))
        return HabitReminders.allowed(context)
    }

    /**
     * Stores the resolved style and lighting in phone_display prefs so they can be read without
     * this class; apply writes in the background.
     */
    private fun saveDisplay() {
        val resolved = PhonePresentation.resolve(PhoneRepository.journal(context, profile), identity)
        context.getSharedPreferences("phone_display", Context.MODE_PRIVATE).edit()
            .putString("last_style", resolved.getString("style"))
            .putString("last_lighting", resolved.getString("lighting")).apply()
    }

    /**
     * Runs only while an acknowledgement is pending and the device is online. The remote
     * acknowledge is sent when the server level is not above the locally acknowledged level, and
     * any error returns false.
     */
    private fun flushProgressAck(): Boolean {
        val journal = PhoneRepository.journal(context, profile)
        if (!journal.optBoolean("progress_ack_pending") || !online()) return false
        return runCatching {
            val progress = api.readMobileRpc("home_progress_v1", JSONObject()) as JSONObject
            guard()
            if (progress.optInt("level") <= journal.optInt("progress_ack_level")) api.familyWrite(user, "home_progress_acknowledge_v1", JSONObject())
            guard()
            // Pending is cleared only if the stored level has not risen since the journal was
            // read, so a newer local acknowledgement stays pending.
            PhoneRepository.changeFromSync(context, profile) { root ->
                if (root.optInt("progress_ack_level") <= journal.optInt("progress_ack_level")) root.put("progress_ack_pending", false)
            }
            true
        }.getOrDefault(false)
    }

    private fun syncTerritory(): JSONObject = synchronized(territoryLock) {
        guard()
        throw IllegalStateException("Check failed.")
    }

    private fun syncTerritoryDb(
        local: JSONObject?,
        initialStatus: String,
        remote: JSONObject?,
        direction: String?,
        site: JSONObject?,
        db: JSONObject,
    ) {
        var status: String = initialStatus
        guard()
        val appState = db.mapAt("phone_tables").mapAt("app_state")
        val current = appState.optJSONObject("quit:campaign")
        if (current != null && !TerritorySyncPolicy.same(current.optJSONObject("state"), local?.optJSONObject("state"))) status = "pending"
        else if (remote != null && status == "synced") appState.put("quit:campaign", remote.put("owner_id", user))
        db.mapAt("territory_sync").put("transport", "legacy_cloud").put("status", status).put("direction", direction)
        if (status == "synced") db.mapAt("territory_sync").put("last_success", Instant.now().toString())
        if (status == "attention") {
            db.mapAt("territory_sync").put("id", UUID.randomUUID().toString()).put("phone", local ?: JSONObject.NULL).put("site", site ?: JSONObject.NULL)
        }
    }

    private fun resolveTerritory(input: JSONObject) {
        synchronized(territoryLock) {
            guard()
            throw IllegalStateException("Для сверки версии сайта нужно подключение")
        }
    }

    private fun resolveTerritoryDb(
        local: JSONObject?,
        remote: JSONObject?,
        site: JSONObject?,
        db: JSONObject,
    ) {
        val current = db.optJSONObject("phone_tables")
            ?.optJSONObject("app_state")
            ?.optJSONObject("quit:campaign")
            ?: db.optJSONObject("sync_cloud")
                ?.optJSONObject("app_state")
                ?.optJSONObject("quit:campaign")
            ?: local
        if (!TerritorySyncPolicy.same(current, local)) error("Кампания изменилась. Повторите сверку.")
        DeviceSyncJournal.backup(db, "app_state", "quit:campaign", local, remote)
        db.mapAt("phone_tables").mapAt("app_state").put("quit:campaign", site ?: JSONObject.NULL)
        db.mapAt("territory_sync").put("status", "synced").put("last_success", Instant.now().toString()).remove("id")
    }

    /**
     * Journal conflicts, plus one quit_campaign entry when territory sync needs attention,
     * carrying both versions and their state.updatedAt times or JSON null.
     */
    private fun syncConflicts(): JSONArray {
        val journal = PhoneRepository.journal(context, profile)
        val result = DeviceSyncJournal.conflicts(journal)
        journal.optJSONObject("territory_sync")?.takeIf { it.text("status") == "attention" }?.let { territory ->
            result.put(
                JSONObject()
                    .put("id", territory.text("id"))
                    .put("dataset", "quit_campaign")
                    .put("phone", territory.opt("phone") ?: JSONObject.NULL)
                    .put("site", territory.opt("site") ?: JSONObject.NULL)
                    .put("phone_time", territory.optJSONObject("phone")?.optJSONObject("state")?.opt("updatedAt") ?: JSONObject.NULL)
                    .put("site_time", territory.optJSONObject("site")?.optJSONObject("state")?.opt("updatedAt") ?: JSONObject.NULL),
            )
        }
        return result
    }
    /**
     * Entry point for every action. guard runs before and after, so a result is never returned for
     * a profile closed mid-action, although writes done by then remain. Unknown actions throw
     * IllegalStateException.
     */
    fun handle(action: String, input: JSONObject): Any {
        guard()
        val result: Any = when (action) {
            "bootstrap" -> { BetaHabitSync.refresh(context); nativeModel() }
            "betaAvatar", "betaWeatherConfig", "betaCreateChild",
            "betaWeatherSave", "betaChildren", "betaFamilyRead",
            "betaFamilyCommit", "betaChild", "betaCatalog" -> BetaFeatures.handle(
                context,
                action,
                input,
            )
            "localRows" -> {
                val table = input.getString("table")
                require(table in readable)
                permitted(table)
                // Returns the raw phone edits for the table, including null deletion entries, not
                // the merged rows.
                readJournal().optJSONObject("phone_tables")?.optJSONObject(table) ?: JSONObject()
            }
            "table" -> rows(input.getString("table"))
            "familyWrite" -> throw IllegalArgumentException("Для этого действия нужно подключение к интернету")
            "photo" -> {
                val path = input.getString("path")
                // The id is the second path segment. Example: "a/b/c.JPG" gives id "b" and returns
                // "/phone-photo/b/jpg" once the manifest's images contain "b".
                val id = path.split('/').getOrNull(1) ?: error("Неверная фотография")
                val images = reader()?.takeIf { PersonalDataPort.validImagePath(user, id, path) }?.manifest
                    ?.optJSONObject("images")
                require(images?.has(id) == true)
                "/phone-photo/$id/${path.substringAfterLast('.').lowercase(Locale.ROOT)}"
            }
            "rpc", "cache" -> {
                val name = input.getString("name")
                require(name in PhoneReads.allowedRpc)
                val arguments = input.optJSONObject("args") ?: JSONObject()
                // The cache key hashes role, permissions, name and arguments, so only identical
                // requests under the same access share an answer.
                val cacheKey = SyncState.profileHash(
                    "${identity.text("role")}/${identity.optJSONObject("permissions")}/$name/$arguments",
                )
                // p_child takes priority over p_subject; the journal is read only when a subject
                // is named.
                val subject = arguments.text("p_child").ifBlank { arguments.text("p_subject") }
                val journal = if (subject.isNotBlank()) readJournal() else JSONObject()
                // A revoked family read hides the cached answer until it is authorized again.
                val revoked = subject.isNotBlank() &&
                    journal.optJSONObject("revoked_family_reads")?.text(subject).orEmpty().isNotBlank() &&
                    journal.optJSONObject("family_read_authorizations")?.text(cacheKey) !=
                    journal.optJSONObject("revoked_family_reads")?.text(subject)
                // Missing and revoked answers both give JSON null; cached text is parsed with
                // JSONTokener, so it may be any JSON value.
                if (revoked) JSONObject.NULL
                else PersonalArchiveStore.webCache(context, SyncState.profileHash(profile), cacheKey)
                    ?.let { JSONTokener(it).nextValue() } ?: JSONObject.NULL
            }
            "profileUpdate" -> {
                val patch = JSONObject()
                if (input.has("nickname")) {
                    val nickname = input.getString("nickname").trim()
                    // Nickname is trimmed and limited to 40 code points, so a surrogate-pair emoji
                    // counts once.
                    require(nickname.codePointCount(0, nickname.length) <= 40)
                    patch.put("nickname", nickname)
                }
                if (input.has("sex")) {
                    val sex = input.getString("sex")
                    require(sex in setOf("female", "male", "unspecified"))
                    patch.put("sex", sex)
                }
                // At least one known field is required, otherwise IllegalArgumentException.
                require(patch.length() > 0)
                val current = rows("app_settings").optJSONObject(0)
                // A copy made through toString, so current stays unchanged as the before-value for
                // commit's comparison.
                val next = current?.let { JSONObject(it.toString()) } ?: JSONObject().put("owner_id", user).put("settings", JSONObject())
                val settings = next.mapAt("settings")
                val settingsProfile = settings.mapAt("profile")
                patch.keys().forEach { key -> settingsProfile.put(key, patch.get(key)) }
                // Goes through commit so a settings row changed since it was read is rejected.
                commit(JSONObject().put("table", "app_settings").put("records", JSONArray().put(JSONObject().put("key", user).put("before", current ?: JSONObject.NULL).put("after", next))))
                // Changing sex also sets cycle_enabled, which nativeModel consults when no sex
                // override is present.
                if (patch.has("sex")) PhoneRepository.change(context, profile) { value -> value.put("cycle_enabled", patch.text("sex") == "female") }
                nativeModel()
            }
            "medicalProfile" -> {
                // Runs the medical owner step first, then reads the birth date from the merged
                // rows: the latest by measured_at, with created_at breaking ties, compared as
                // strings.
                medical.handle("medicalOwner", input)
                val birthDate = rows("health_measurements").let { rows ->
                    (0 until rows.length()).asSequence().map(rows::getJSONObject)
                        .filter { it.text("owner_id") == user && it.text("metric_code") == "date_of_birth" }
                        .maxWithOrNull(compareBy({ it.text("measured_at") }, { it.text("created_at") }))?.text("value_text")
                }
                JSONObject().put("owner_id", user).put("birth_date", birthDate ?: JSONObject.NULL)
            }
            "weather" -> {
                // Fetched weather is cached per request body; on error the cached answer is
                // returned, and without one the original error is rethrown.
                require(input.text("name") == "home-weather")
                val body = input.getJSONObject("body")
                val cacheKey = SyncState.profileHash("weather/$body")
                try {
                    BetaWeather.fetch(body).also {
                        guard()
                        PersonalArchiveStore.saveWebCache(context, SyncState.profileHash(profile), cacheKey, it.toString())
                    }
                } catch (error: Exception) {
                    PersonalArchiveStore.webCache(context, SyncState.profileHash(profile), cacheKey)?.let(::JSONObject) ?: throw error
                }
            }
            "syncPhoneHealth" -> runBlocking {
                try {
                    val reader = HealthConnectReader(context)
                    // Without core permissions nothing is read or merged.
                    if (!reader.hasCorePermissions()) return@runBlocking JSONObject().put("status", "permissions")
                    val snapshot = reader.buildSnapshot()
                    guard()
                    LocalHealthStore.merge(context, profile, snapshot)
                    // Dropping the cached snapshot makes the next model call reload it.
                    source = null
                    // Any warning marks the sync partial, both in SyncState and in the status.
                    val partial = (snapshot.optJSONArray("warnings")?.length() ?: 0) > 0
                    SyncState.recordSuccess(context, partial)
                    JSONObject().put("status", if (partial) "partial" else "synced")
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is not turned into an "error" status.
                    throw error
                } catch (_: Exception) {
                    guard()
                    JSONObject().put("status", "error")
                }
            }
            "refreshDaily" -> {
                if (identity.text("role") != "adult" && online()) {
                    val daily = api.daily(user)
                    guard()
                    LocalHealthStore.merge(
                        context,
                        profile,
                        JSONObject()
                            .put("collected_at", Instant.now().toString())
                            .put("timezone", ZoneId.systemDefault().id)
                            .put("account_daily", daily),
                    )
                }
                nativeModel()
            }
            "refreshTable" -> {
                val name = input.getString("table")
                // Only early tables can be refreshed; the memory copy is dropped before fetching
                // again when online.
                require(name in earlyTables)
                permitted(name)
                if (online()) {
                    earlyData.remove(name)
                    early(name)
                }
                true
            }
            "calendarAccess" -> true
            "habitReminders" -> JSONObject().put("allowed", syncHabitReminders())
            "syncConflicts" -> syncConflicts()
            "medicalGet" -> medical.handle(action, input)
            "syncTerritory" -> syncTerritory()
            "progressSnapshot" -> {
                require(identity.text("role") == "adult" && input.text("owner") == user)
                // One journal read serves every table so the snapshot reflects a single journal
                // state.
                val journal = readJournal()
                val tables = JSONObject()
                listOf(
                    "health_measurements",
                    "medications",
                    "medication_intakes",
                    "tarot_daily_cards",
                    "cycle_symptoms",
                    "cycle_periods",
                    "data_imports",
                    "calendar_plans",
                    "home_habit_occurrences",
                    "home_habits",
                    "home_habit_versions",
                    "home_habit_pauses",
                    "app_state",
                ).forEach { tables.put(it, rows(it, journal)) }
                val observed = linkedSetOf<String>()
                // Collects times of manual wellbeing check-ins, manual symptom complaints and
                // verified manual pressure readings; rows without metadata are skipped, and the
                // linked set drops duplicate times while keeping their first order.
                listOf("health_events", "medical_entries", "blood_pressure_readings").forEach { name ->
                    val value = rows(name, journal)
                    repeat(value.length()) { index ->
                        val row = value.getJSONObject(index)
                        val metadata = row.optJSONObject("metadata") ?: return@repeat
                        val time = if (name == "health_events") row.text("occurred_at").takeIf { row.text("event_type") == "wellbeing_checkin" && metadata.optBoolean("manual") }
                        else if (name == "medical_entries") row.text("occurred_at").takeIf { row.text("entry_type") == "complaint" && metadata.text("source") == "home_os_manual" && metadata.text("kind") == "symptom_checkin" }
                        else row.text("measured_at").takeIf { row.optBoolean("verified") && metadata.text("source") in setOf("manual_quick_entry", "home_os_manual", "manual_measurement") }
                        if (!time.isNullOrBlank()) observed += time
                    }
                }
                tables.put("observation_times", JSONArray(observed))
                val receipts = medical.progressEvents()
                guard()
                JSONObject().put("owner", user).put("tables", tables).put("receipts", receipts)
            }
            "draw" -> {
                val day = LocalDate.parse(input.getString("day"))
                // Days more than one day ahead are rejected.
                require(!day.isAfter(LocalDate.now().plusDays(1)))
                val value = model()
                // An existing card for the day is returned; otherwise one is derived from user and
                // day, so the same user and day always give the same index and orientation.
                value.dayCard(day) ?: run {
                    // The unsigned remainder of the hash gives 0 to 77. Example: a hash of 200
                    // gives 200 mod 78 = 44.
                    val index = java.lang.Long.remainderUnsigned(
                        hash("$user:$day:card"),
                        78,
                    ).toInt()
                    // A separate hash string sets orientation, so it does not follow from the
                    // index.
                    val reversed = java.lang.Long.remainderUnsigned(
                        hash("$user:$day:orientation"),
                        2,
                    ) == 1L
                    val card = JSONObject().put("index", index).put("reversed", reversed)
                    // The code is zero-padded to two digits. Example: index 7 gives
                    // "deck_index_07".
                    val generated = JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("owner_id", user)
                        .put("card_date", day.toString())
                        .put("deck_index", index)
                        .put("card_code", "deck_index_${index.toString().padStart(2, '0')}")
                        .put("is_reversed", reversed)
                        .put("source", "home_os_phone_daily")
                    // A fresh UUID key with a null before means commit finds no current row and
                    // the insert passes the check.
                    commit(
                        JSONObject()
                            .put("table", "tarot_daily_cards")
                            .put(
                                "records",
                                JSONArray().put(
                                    JSONObject()
                                        .put("key", generated.getString("id"))
                                        .put("before", JSONObject.NULL)
                                        .put("after", generated),
                                ),
                            ),
                    )
                    card
                }
            }
            "manualWeight" -> {
                val weight = input.getDouble("kg")
                // Weight must be finite, above 0 and at most 500; time must be an ISO instant or
                // parsing throws.
                require(weight.isFinite() && weight > 0 && weight <= 500)
                val time = Instant.parse(input.getString("time"))
                // Appended without an id; weightHistory later derives a stable id for it.
                PhoneRepository.change(context, profile) { root ->
                    PhoneRepository.append(
                        root,
                        "manual_weights",
                        JSONObject().put("kg", weight).put("measured_at", time.toString()).put("confirmed", true),
                    )
                }
                true
            }
            "weightHistory" -> weightHistory(LocalDate.parse(input.getString("date")), ZoneId.systemDefault())
            "commit" -> commit(input)
            "syncRecords" -> if (online()) recordSync.run() else recordSync.offline()
            "resolveSync" -> throw IllegalArgumentException("Failed requirement.")
            "flushProgressAck" -> flushProgressAck()
            "ackProgress" -> {
                val level = input.getInt("level")
                // The stored level is the maximum of old and new, so it never falls. Example:
                // stored 5 and an acknowledgement of 3 keep 5, yet the response reports 3.
                require(level in 1..50)
                PhoneRepository.change(context, profile) { root ->
                    root.put("progress_ack_level", maxOf(level, root.optInt("progress_ack_level")))
                        .put("progress_ack_pending", true)
                }
                JSONObject().put("acknowledged_level", level)
            }
            "medicationReminders" -> { permitted("medications"); MedicationReminders.sync(context, profile, rows("medications"), rows("medication_intakes")); JSONObject().put("allowed", MedicationReminders.allowed(context)) }
            "medicalProgress" -> medical.progressEvents()
            "medicalArchivePage", "medicalOwner", "medicalPrune",
            "medicalCommit", "medicalRelease", "medicalPut" -> medical.handle(action, input)
            else -> throw IllegalStateException("Действие недоступно")
        }
        // A second session check so a result is not returned for a profile closed during the
        // action.
        guard()
        return result
    }

    /**
     * Takes the first 4 MD5 bytes as 8 hex digits, giving 0 to 4294967295, so the Long is never
     * negative. Example: bytes 00 00 01 2c give "0000012c", which is 300.
     */
    private fun hash(value: String) = MessageDigest.getInstance("MD5")
        .digest(value.toByteArray()).take(4)
        .joinToString("") { "%02x".format(it) }
        .toULong(16).toLong()
}
