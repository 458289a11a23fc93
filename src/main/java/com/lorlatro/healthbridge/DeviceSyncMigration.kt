/*
 * Migrates one profile's legacy on-device JSON data into synced table rows and queues each change
 * for upload. prepare reads the local health snapshot and the journal, skips the work when the
 * data was already migrated and nothing legacy remains, and otherwise loads the remote rows from
 * the reader into per-table maps. migrate then runs inside PhoneRepository.changeFromSync and
 * rewrites the database object in place. Every converted row goes through one local emit helper,
 * which writes the row into phone_tables, queues an outbox entry and records a fingerprint under a
 * tag so later runs do not emit it again. projectHealth turns health snapshot data into rows
 * through a callback and never touches the database itself.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no state; all state lives in the JSON database passed to migrate.
 */
object DeviceSyncMigration {

  /**
   * Builds a name-based UUID from the string's bytes, so the same input always gives the same id;
   * this lets repeated runs address the same row instead of creating duplicates.
   */
  fun stable(value: String): String =
    UUID.nameUUIDFromBytes(value.toByteArray()).toString()

  /**
   * Deep copy made by serializing and parsing again, so later puts on the copy never change the
   * source row.
   */
  private fun copy(row: JSONObject): JSONObject =
    JSONObject(row.toString())

  /**
   * Returns the ISO-8601 UTC form of a parsable instant, or null for blank or unparsable text, so
   * callers can chain fallbacks with the elvis operator.
   */
  private fun normalizeInstant(raw: String): String? {
    return runCatching { Instant.parse(raw).toString() }.getOrNull()
  }

  /**
   * Decides whether migration is needed, loads the remote snapshot and runs migrate inside a sync
   * change; a null reader means every remote table map stays empty.
   */
  fun prepare(context: Context, profile: String, identity: JSONObject, reader: PersonalArchiveStore.Reader?) {
    val userId = identity.getString("id")
    val zone = ZoneId.systemDefault()
    val legacyHealth = LocalHealthStore.read(context, profile)
    // The revision key hashes the zone id together with the health snapshot, with the text "null"
    // when none exists, so a change of zone or of health data forces the migration to run again.
    val legacyRevision = PersonalArchiveStore.sha256(
      (zone.id + "|" + (legacyHealth?.toString() ?: "null")).toByteArray()
    )
    val data = PersonalArchiveStore.journalSnapshot(context, profile).data
    // cycle_enabled is left out, so that section alone never counts as legacy data.
    val hasLegacy = DeviceSyncJournal.legacySections.any { it != "cycle_enabled" && data.has(it) }
    // Looks for territory rows still in the old shape: habits with schedule fields, configs or a
    // pause, reminders still using "time", occurrences missing timezone, tracking or schedule type
    // or still marked unmarked or partial, and app_state notes or wellbeing marks under the old
    // key prefixes.
    val hasTerritoryLegacy = listOf("home_habits", "home_habit_reminders", "home_habit_occurrences").any { table ->
      val rows = data.optJSONObject("phone_tables")?.optJSONObject(table)
      rows.anyRow { row ->
        when (table) {
          "home_habits" -> row.has("tracking_type") || row.has("schedule_type") || row.has("phone_configs") || row.has("phone_pause")
          "home_habit_reminders" -> row.has("time")
          else -> row.text("timezone").isBlank() || row.text("tracking_type").isBlank() ||
            row.text("schedule_type").isBlank() || row.text("status") in setOf("unmarked", "partial")
        }
      }
    } || data.optJSONObject("phone_tables")?.optJSONObject("app_state").anyRow {
      it.text("app_id").startsWith("calendar:device-note:") || it.text("app_id").startsWith("calendar:wellbeing-marks:")
    }
    // The early return needs all four conditions; any leftover legacy section or a changed
    // revision key runs the full migration again.
    if (
      data.optBoolean("sync_legacy_migrated")
      && !hasLegacy
      && !hasTerritoryLegacy
      && data.text("sync_health_projection_key") == legacyRevision
    ) return
    // Builds one ordered map per synced table, keyed by DeviceSyncJournal.key; a later row with
    // the same key replaces an earlier one, and tables the reader lacks stay empty.
    val remote = DeviceSyncJournal.tables.associateWith { table ->
      LinkedHashMap<String, JSONObject>().also { rows ->
        reader?.datasets?.takeIf { it.has(table) }?.let {
          reader.forEachRow(table) { row ->
            rows[DeviceSyncJournal.key(table, row)] = row
            true
          }
        }
      }
    }
    // When the remote has no settings row, the identity's settings become the remote baseline,
    // tagged with owner_id; getValue requires app_settings to be one of DeviceSyncJournal.tables.
    if (remote.getValue("app_settings").isEmpty()) {
      identity.optJSONObject("settings")?.let { remote.getValue("app_settings")[userId] = copy(it).put("owner_id", userId) }
    }
    // The revision key is stored only after migrate returns inside the same change, so the next
    // prepare can skip when nothing has changed since.
    PhoneRepository.changeFromSync(context, profile) { current ->
      migrate(current, userId, remote, legacyHealth, zone)
      current.put("sync_health_projection_key", legacyRevision)
    }
  }

  /**
   * False for a null object or when no entry is an object; non-object values are skipped rather
   * than passed to the predicate.
   */
  private fun JSONObject?.anyRow(predicate: (JSONObject) -> Boolean): Boolean =
    this?.let { rows ->
      rows.keys().asSequence().mapNotNull { rows.optJSONObject(it) }.any(predicate)
    } ?: false

  /**
   * Rewrites db in place and, as it goes, removes each legacy key it has converted. The final
   * sync_legacy_migrated flag makes later calls skip the backup and the first-run outbox pass.
   */
  fun migrate(
    db: JSONObject,
    user: String,
    source: Map<String, Map<String, JSONObject>>,
    health: JSONObject?,
    zone: ZoneId
  ) {
    val already = db.optBoolean("sync_legacy_migrated")
    // The backup is taken only before the first migration, so later runs cannot overwrite it with
    // already-migrated data.
    if (!already) db.put("sync_legacy_backup", PersonalArchiveStore.copyObject(db, "sync_legacy_backup"))
    // sync_legacy_seen maps each emit tag to the JSON text of the row last emitted under it.
    val seen = db.mapAt("sync_legacy_seen")
    val phone = db.mapAt("phone_tables")
    fun previous(table: String, key: String): JSONObject? = source[table]?.get(key)
    // Prefers a parsable time from legacy_edit_times under the key, then the row's created_at;
    // null when neither parses.
    fun stamp(key: String, row: JSONObject? = null): String? {
      val explicit = db.optJSONObject("legacy_edit_times")?.text(key)?.let(::normalizeInstant)
      return explicit ?: row?.text("created_at")?.let(::normalizeInstant)
    }
    // Central write path: it stamps ownership, skips rows already emitted, queues an outbox entry
    // against the remote version and stores the row in phone_tables. The default before value is
    // looked up from the row as passed in, before ownership is stamped.
    fun emit(table: String, row: JSONObject, updated: String?, tag: String, before: JSONObject? = previous(table, DeviceSyncJournal.key(table, row))) {
      val key = DeviceSyncJournal.key(table, row)
      // Rows with a blank key or one that DeviceSyncJournal rejects are dropped and leave no trace
      // in phone or seen.
      if (key.isBlank() || !DeviceSyncJournal.eligible(table, key)) return
      // Child tasks carry the user as parent_id; every other table uses owner_id.
      row.put(if (table == "home_child_tasks") "parent_id" else "owner_id", user)
      val fingerprint = row.toString()
      // An identical fingerprint under the same tag means this exact row was already emitted, so
      // re-running the migration queues nothing.
      if (seen.optString(tag) == fingerprint) return
      // Only health snapshot tags (hc- prefix) use the previously emitted row as the base. If
      // DeviceAutoRecord.same finds no real difference, only the fingerprint is updated and
      // nothing is queued.
      val base = if (tag.startsWith("hc-")) runCatching { JSONObject(seen.optString(tag)) }.getOrNull() else null
      if (base != null && DeviceAutoRecord.same(table, base, row)) {
        seen.put(tag, fingerprint)
        return
      }
      // The queue base is the prior health snapshot row when there is one, otherwise the caller's
      // before row.
      DeviceSyncJournal.queue(db, table, key, base ?: before, row, updated)
      phone.mapAt(table).put(key, row)
      seen.put(tag, fingerprint)
    }
    // Emits one habit version row built from a habit or one of its phone configs.
    fun schedule(habit: JSONObject, config: JSONObject, effectiveFrom: String) {
      val habitId = habit.getString("id")
      // Reuses the id of a remote version with the same habit and effective_from, so a re-run
      // updates that row instead of adding a second one.
      val existing = source["home_habit_versions"]?.values?.firstOrNull {
        it.text("habit_id") == habitId && it.text("effective_from") == effectiveFrom
      }
      val id = existing?.text("id") ?: stable("$user/habit-version/$habitId/$effectiveFrom")
      val row = JSONObject().put("id", id).put("habit_id", habitId).put("effective_from", effectiveFrom)
      listOf("tracking_type", "schedule_type", "weekdays", "times_per_week", "target_value", "target_unit", "auto_rule_code", "config").forEach { key ->
        if (config.has(key)) row.put(key, config.get(key))
      }
      // Missing types default to a boolean, daily version, the same defaults applied to
      // occurrences further down.
      if (!row.has("tracking_type")) row.put("tracking_type", "boolean")
      if (!row.has("schedule_type")) row.put("schedule_type", "daily")
      // The existing remote version serves as the before row, so the queued change diffs against
      // it.
      emit("home_habit_versions", row, stamp("habits", habit), "config/${row.getString("id")}", existing)
    }

    // On the first run, rows already in the phone tables without a pending outbox entry are
    // queued against the remote snapshot.
    if (!already) DeviceSyncJournal.tables.forEach { table ->
      phone.optJSONObject(table)?.keys()?.asSequence()?.toList()?.forEach { key ->
        if (!DeviceSyncJournal.eligible(table, key)) return@forEach
        val before = previous(table, key)
        val after = phone.optJSONObject(table)?.optJSONObject(key)
        val pending = db.optJSONObject("sync_outbox")?.optJSONObject(table)?.optJSONObject(key)
        // A baseline time is given only to rows that exist on the phone alone, with no remote row
        // and no pending entry; it comes from created_at.
        val baseline = if (pending == null && before == null && after != null)
          normalizeInstant(after.text("created_at")) else null
        if (pending == null) DeviceSyncJournal.queue(db, table, key, before, after, baseline)
      }
    }

    // A legacy nickname is folded into the profile overrides, and all of them are merged into
    // settings.profile.
    val overrides = db.optJSONObject("profile_overrides") ?: JSONObject()
    if (db.has("nickname")) overrides.put("nickname", db.get("nickname"))
    if (overrides.length() > 0) {
      // The base comes from the cloud snapshot in db first, then the remote map, so the change
      // diffs against the last synced settings.
      val base = settingsBase(db, user, source)
      val row = currentSettings(phone, user, db, source)?.let(::copy)
        ?: JSONObject().put("owner_id", user).put("settings", JSONObject())
      val profile = row.mapAt("settings").mapAt("profile")
      overrides.keys().forEach { key -> profile.put(key, overrides.get(key)) }
      // Uses the overrides' edit time, falling back to the nickname's.
      val updated = stamp("profile_overrides") ?: stamp("nickname")
      emit("app_settings", row, updated, "legacy-profile", base)
      // Both keys are removed only after the emit, so a later run finds nothing to re-apply.
      db.remove("profile_overrides")
      db.remove("nickname")
    }
    if (db.has("appearance")) {
      val row = currentSettings(phone, user, db, source)?.let(::copy)
        ?: JSONObject().put("owner_id", user).put("settings", JSONObject())
      // "moon" maps to classic and "voxel" keeps its name; any other value, including an empty
      // one, becomes gravity.
      row.mapAt("settings").mapAt("ui").put("theme_style", when (db.text("appearance")) {
        "moon" -> "classic"
        "voxel" -> "voxel"
        else -> "gravity"
      })
      emit("app_settings", row, stamp("appearance"), "legacy-appearance", settingsBase(db, user, source))
      db.remove("appearance")
    }

    // Each legacy list is converted row by row into its synced table, then its key is dropped from
    // db.
    listOf("events" to "calendar_events", "local_medications" to "medications", "habits" to "home_habits", "local_periods" to "cycle_periods", "local_intakes" to "medication_intakes").forEach { (localKey, table) ->
      db.list(localKey).forEach { entry ->
        val row = copy(entry)
        // An id derived from the row's full JSON text means two identical legacy entries get the
        // same id and end up as one row.
        if (!row.has("id")) row.put("id", stable("$user/$localKey/$row"))
        // Legacy events keep their day in "date", which is copied into event_date when that field
        // is absent.
        if (table == "calendar_events" && !row.has("event_date")) row.put("event_date", row.text("date"))
        if (table == "medications" && !row.has("schedule_kind")) row.put("schedule_kind", "daily")
        if (table == "medications" || table == "medication_intakes") {
          val field = if (table == "medications") "default_dose" else "dose"
          // Text doses are parsed with a comma accepted as the decimal mark, so "1,5" becomes 1.5.
          // Text that is not a finite number, such as "two" or "NaN", becomes JSON null, and
          // non-blank text is kept as an extra line in notes.
          if (row.opt(field) is String) {
            val raw = row.text(field)
            val number = raw.replace(',', '.').toDoubleOrNull()
            if (number != null && number.isFinite()) row.put(field, number) else {
              row.put(field, JSONObject.NULL)
              if (raw.isNotBlank()) row.put("notes", listOf(row.text("notes"), "Доза в исходной записи: $raw").filter(String::isNotBlank).joinToString("\n"))
            }
          }
        }
        emit(table, row, stamp(localKey, row), "$localKey/${row.getString("id")}")
      }
      db.remove(localKey)
    }
    // Legacy edit maps are applied over the phone row, or over the remote row if the phone has
    // none; keys with neither are skipped.
    listOf("event_edits" to "calendar_events", "med_edits" to "medications", "habit_edits" to "home_habits").forEach { (localKey, table) ->
      val edits = db.optJSONObject(localKey) ?: return@forEach
      edits.keys().forEach { key ->
        val base = phone.optJSONObject(table)?.optJSONObject(key) ?: previous(table, key) ?: return@forEach
        val row = base.overlay(edits.optJSONObject(key))
        // A hidden row is queued as a deletion (after is null) and left as a JSON null entry in
        // the phone table.
        if (row.optBoolean("hidden_local")) {
          DeviceSyncJournal.queue(db, table, key, previous(table, key), null, stamp(localKey))
          phone.mapAt(table).put(key, JSONObject.NULL)
        } else {
          // The legacy archived status is stored as closed.
          if (row.text("status") == "archived") row.put("status", "closed")
          emit(table, row, stamp(localKey), "$localKey/$key")
        }
      }
      db.remove(localKey)
    }
    val remoteHabitVersions = source["home_habit_versions"]?.values.orEmpty()
    val remoteOccurrences = source["home_habit_occurrences"]?.values.orEmpty()

    // Moves schedule data off each habit into version and pause rows, then strips those fields
    // from the habit itself.
    val habits = phone.optJSONObject("home_habits") ?: JSONObject()
    habits.keys().asSequence().toList().forEach { habitId ->
      val habit = habits.optJSONObject(habitId) ?: return@forEach
      val beforeTerritory = copy(habit)
      // Schedule fields on the habit itself become a version starting at started_on, or today in
      // the system zone when that is blank.
      if (habit.has("tracking_type") || habit.has("schedule_type")) {
        val start = habit.text("started_on").ifBlank { LocalDate.now().toString() }
        schedule(habit, habit, start)
      }
      habit.list("phone_configs").forEach { config -> schedule(habit, config, config.text("effective_from")) }
      // A pause becomes one row per habit and start day; a missing "to" gives an open-ended pause
      // with ends_on set to null.
      habit.optJSONObject("phone_pause")?.let { pause ->
        val from = pause.text("from")
        val existing = source["home_habit_pauses"]?.values?.firstOrNull { it.text("habit_id") == habitId && it.text("starts_on") == from }
        val id = existing?.text("id") ?: stable("$user/pause/$habitId/$from")
        emit(
          "home_habit_pauses",
          JSONObject().put("id", id).put("habit_id", habitId).put("starts_on", from).put("ends_on", pause.opt("to") ?: JSONObject.NULL),
          stamp("habit_edits"),
          "pause/$habitId/$from",
          existing
        )
      }
      listOf(
        "tracking_type", "schedule_type", "weekdays", "times_per_week", "target_value",
        "target_unit", "auto_rule_code", "config", "phone_configs", "phone_pause",
      ).forEach { habit.remove(it) }
      // Nothing is queued for the habit itself unless the stripped fields changed what
      // TerritorySyncPolicy compares.
      if (!TerritorySyncPolicy.same(habit, beforeTerritory)) {
        // A pending edit of the habit takes the changed row; otherwise a new edit is queued.
        val pending = db.mapAt("sync_outbox").mapAt("home_habits").optJSONObject(habitId)
        if (pending != null) pending.put("after", copy(habit))
        else DeviceSyncJournal.queue(db, "home_habits", habitId, source["home_habits"]?.get(habitId), habit, null)
      }
    }
    // Legacy habit marks become occurrence rows before the occurrences are normalized.
    val currentOccurrences = phone.mapAt("home_habit_occurrences")
    // Keys have the form "habitId|day"; keys that do not split into exactly two parts are skipped.
    db.optJSONObject("habit_marks")?.let { marks ->
      marks.keys().forEach { key ->
        val (habitId, day) = key.split('|').takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: return@forEach
        // Phone occurrences are searched before remote ones, so a local row takes precedence for
        // the same habit and day.
        val occurrence = (currentOccurrences.keys().asSequence().mapNotNull { currentOccurrences.optJSONObject(it) } +
          remoteOccurrences.asSequence()).firstOrNull {
          it.text("habit_id") == habitId && it.text("local_date") == day
        }
        // A mark stored as something other than a number counts as 0.0.
        val value = marks.optDouble(key, 0.0)
        // Emits only when the value differs; with no matching occurrence the null comparison is
        // always unequal, so a row is created. For example, a mark of 2.0 yields status done and
        // 0.0 yields scheduled.
        if (occurrence?.optDouble("value_numeric", 0.0) != value) {
          val id = occurrence?.text("id") ?: stable("$user/legacy-mark/$key")
          emit(
            "home_habit_occurrences",
            (occurrence?.let(::copy) ?: JSONObject())
              .put("id", id).put("habit_id", habitId).put("local_date", day)
              .put("status", if (value > 0) "done" else "scheduled").put("value_numeric", value).put("source", "manual"),
            stamp("habit_marks"),
            "habit-mark/$key",
            occurrence
          )
        }
      }
    }
    db.remove("habit_marks")
    // Fills in the fields each occurrence needs, taken from the version in force on its day.
    currentOccurrences.keys().forEach { occurrenceId ->
      val occurrence = currentOccurrences.optJSONObject(occurrenceId) ?: return@forEach
      val habitId = occurrence.text("habit_id")
      val day = occurrence.text("local_date")
      // Picks the version with the latest effective_from not after the day; plain string
      // comparison gives date order for ISO dates.
      val version = (remoteHabitVersions + phone.optJSONObject("home_habit_versions")?.let { versions ->
        versions.keys().asSequence().mapNotNull { versions.optJSONObject(it) }.toList()
      }.orEmpty())
        .filter { it.text("habit_id") == habitId && it.text("effective_from") <= day }
        .maxByOrNull { it.text("effective_from") }
      // Legacy unmarked and partial statuses both become scheduled.
      if (occurrence.text("status") in setOf("unmarked", "partial")) occurrence.put("status", "scheduled")
      val timezone = occurrence.text("timezone").ifBlank { zone.id }
      occurrence.put("timezone", timezone)
      occurrence.put("tracking_type", occurrence.text("tracking_type").ifBlank { version?.text("tracking_type").orEmpty().ifBlank { "boolean" } })
      occurrence.put("schedule_type", occurrence.text("schedule_type").ifBlank { version?.text("schedule_type").orEmpty().ifBlank { "daily" } })
      // These normalizations are not queued as new changes; only an outbox entry already pending
      // gets the updated row as its after.
      db.optJSONObject("sync_outbox")?.optJSONObject("home_habit_occurrences")?.optJSONObject(occurrenceId)?.put("after", copy(occurrence))
    }
    // Reminders are renamed from time to reminder_time in place; rows already renamed are left
    // alone.
    phone.optJSONObject("home_habit_reminders")?.let { reminders ->
      reminders.keys().forEach { key ->
        val reminder = reminders.optJSONObject(key) ?: return@forEach
        if (!reminder.has("time")) return@forEach
        reminder.put("reminder_time", reminder.get("time"))
        reminder.remove("time")
        db.optJSONObject("sync_outbox")?.optJSONObject("home_habit_reminders")
          ?.optJSONObject(key)?.put("after", copy(reminder))
      }
    }

    // Converts old app_state entries, iterating over a copied key list because entries are removed
    // during the loop.
    val app = phone.optJSONObject("app_state") ?: JSONObject()
    app.keys().asSequence().toList().forEach { key ->
      val row = app.optJSONObject(key) ?: return@forEach
      if (key.startsWith("calendar:device-note:")) {
        // The key's last ten characters are taken as the day, and the note moves to a new app_id
        // built from that day.
        val day = key.takeLast(10)
        val appId = "calendar:note:day:$day"
        // The original state object is marked canonical and reused as the new row's state.
        val state = row.getJSONObject("state").put("canonical", true)
        emit("app_state", JSONObject().put("owner_id", user).put("app_id", appId).put("version", 1).put("state", state), normalizeInstant(row.text("updated_at")), "note/$day", previous("app_state", appId))
        app.remove(key)
      } else if (key.startsWith("calendar:wellbeing-marks:")) {
        // Each wellbeing mark becomes a health event; getString and get throw when a mark lacks
        // kind, marked_at or score, which aborts migrate.
        row.getJSONObject("state").list("marks").forEach { mark ->
          val id = mark.text("id").ifBlank { stable("$user/wellbeing/$mark") }
          emit("health_events", JSONObject().put("id", id).put("event_type", mark.getString("kind"))
            .put("occurred_at", mark.getString("marked_at")).put("value_numeric", mark.get("score"))
            .put("value_text", mark.get("score").toString()).put("notes", mark.opt("note") ?: JSONObject.NULL)
            .put("verified", true).put("metadata", JSONObject().put("source", "home_calendar").put("manual", true)),
            normalizeInstant(mark.text("marked_at")), "wellbeing/$id")
        }
        app.remove(key)
      }
    }

    // Manual weights become measurements in kilograms; an entry without an id gets one derived
    // from its full JSON text.
    db.list("manual_weights").forEach { entry ->
      val id = entry.text("id").ifBlank { stable("$user/weight/$entry") }
      emit("health_measurements", JSONObject().put("id", id).put("metric_code", "weight_kg")
        .put("value_numeric", entry.get("kg")).put("measured_at", entry.getString("measured_at"))
        .put("unit_normalized", "kg").put("verified", true).put("metadata", JSONObject().put("source", "home_os_manual")),
        stamp("manual_weights", entry), "weight/$id")
    }
    db.remove("manual_weights")
    db.list("mood_marks").forEach { entry ->
      val id = entry.text("id").ifBlank { stable("$user/mood/$entry") }
      val day = entry.text("date")
      // occurred_at prefers a parsable created_at, otherwise the start of the mood's date in the
      // migration zone.
      emit("health_events", JSONObject().put("id", id).put("event_type", "mood")
        .put("occurred_at", normalizeInstant(entry.text("created_at")) ?: LocalDate.parse(day).atStartOfDay(zone).toInstant().toString())
        .put("value_numeric", entry.get("score")).put("verified", true)
        .put("notes", entry.opt("note") ?: JSONObject.NULL)
        .put("metadata", JSONObject().put("source", "home_calendar").put("manual", true)),
        stamp("mood_marks", entry), "mood/$id")
    }
    db.remove("mood_marks")
    val cards = db.optJSONObject("daily_cards") ?: JSONObject()
    // The single legacy tarot card is added only if it has a date, an index within 0..77, and no
    // daily card already exists for that date.
    db.optJSONObject("tarot")?.let { if (it.text("date").isNotBlank() && it.optInt("index", -1) in 0..77 && !cards.has(it.text("date"))) cards.put(it.text("date"), it) }
    cards.keys().forEach { day ->
      val card = cards.getJSONObject(day)
      val tarot = source["tarot_daily_cards"]?.values?.firstOrNull { it.text("card_date") == day }
      val id = tarot?.text("id") ?: stable("$user/daily-card/$day")
      // card_code pads the index to two digits, so index 7 gives "deck_index_07".
      emit("tarot_daily_cards", JSONObject().put("id", id).put("card_date", day)
        .put("deck_index", card.getInt("index")).put("card_code", "deck_index_" + card.getInt("index").toString().padStart(2, '0'))
        .put("is_reversed", card.optBoolean("reversed")).put("source", "home_os_phone_daily"),
        stamp("daily_cards") ?: stamp("tarot"), "card/$day", tarot)
    }
    db.remove("daily_cards")
    db.remove("tarot")
    db.optJSONObject("cancelled_intakes")?.let { cancelled ->
      cancelled.keys().forEach { key ->
        if (cancelled.optBoolean(key)) {
          // The remote row is preferred as the deletion's before row; keys with no remote or phone
          // row are skipped.
          val before = source["medication_intakes"]?.get(key) ?: phone.optJSONObject("medication_intakes")?.optJSONObject(key) ?: return@forEach
          DeviceSyncJournal.queue(db, "medication_intakes", key, before, null, stamp("cancelled_intakes"))
          phone.mapAt("medication_intakes").put(key, JSONObject.NULL)
        }
      }
    }
    db.remove("cancelled_intakes")
    // Each metric note becomes an "other" medical entry whose text reads "name: value", dated at
    // the start of its day in the zone.
    db.list("metrics").forEach { entry ->
      val id = entry.text("id").ifBlank { stable("$user/metric-note/$entry") }
      emit("medical_entries", JSONObject().put("id", id).put("occurred_at", LocalDate.parse(entry.getString("date")).atStartOfDay(zone).toInstant().toString())
        .put("entry_type", "other").put("text_raw", "${entry.text("name")}: ${entry.text("value")}")
        .put("normalized_label", entry.text("name")).put("verified", true)
        .put("metadata", JSONObject().put("source", "home_os_phone_manual")), stamp("metrics", entry), "metric-note/$id")
    }
    db.remove("metrics")

    val activityRemote = source["activity_daily_summaries"].orEmpty()
    // Health rows without their own before row fall back to the remote row with the same key.
    projectHealth(user, health, zone, activityRemote.values) { table, row, updated, tag, before ->
      emit(table, row, updated, tag, before ?: previous(table, DeviceSyncJournal.key(table, row)))
    }
    // Set last, so a migration that throws partway leaves the flag unset and the next call starts
    // again.
    db.put("sync_legacy_migrated", true)
  }

  /**
   * The last synced settings for the user: the cloud copy kept in db first, then the remote
   * snapshot.
   */
  private fun settingsBase(
    target: JSONObject,
    userId: String,
    remote: Map<String, Map<String, JSONObject>>,
  ): JSONObject? =
    target.optJSONObject("sync_cloud")
      ?.optJSONObject("app_settings")
      ?.optJSONObject(userId)
      ?: remote["app_settings"]?.get(userId)

  /**
   * The phone's own settings row wins over the synced bases.
   */
  private fun currentSettings(
    phone: JSONObject,
    userId: String,
    target: JSONObject,
    remote: Map<String, Map<String, JSONObject>>,
  ): JSONObject? = phone.optJSONObject("app_settings")?.optJSONObject(userId)
    ?: settingsBase(target, userId, remote)

  /**
   * Lets callers omit before; the consumer passed in by migrate then falls back to the remote row.
   */
  private fun emitProjected(
    emit: (String, JSONObject, String?, String, JSONObject?) -> Unit,
    table: String,
    row: JSONObject,
    updated: String?,
    tag: String,
    before: JSONObject? = null
  ) = emit(table, row, updated, tag, before)

  /**
   * Converts the health snapshot into table rows and hands each to consume along with its table,
   * timestamp, tag and before row; nothing here writes to a database.
   */
  fun projectHealth(
    user: String,
    health: JSONObject?,
    zone: ZoneId,
    activity: Collection<JSONObject>,
    consume: (String, JSONObject, String?, String, JSONObject?) -> Unit
  ) {
    DailyTotals.rows(health, "manual_daily").forEach { source ->
      val metric = DailyMetric.values().firstOrNull { it.key == source.text("metric") } ?: return@forEach
      val day = runCatching { LocalDate.parse(source.text("date")) }.getOrNull() ?: return@forEach
      val number = source.optDouble("value", Double.NaN)
      // Accepts only whole values inside the metric's range: 7500.0 passes, 7500.5 fails because
      // it truncates to 7500. A missing value is NaN, truncates to 0, and 0.0 != NaN rejects it.
      if (number.toInt().toDouble() != number || number.toInt() !in metric.range.first..metric.range.last) return@forEach
      val recorded = normalizeInstant(source.text("recorded_at"))
      // Without a source id, the id is derived from metric, day, value and recorded time, so
      // repeated identical entries map to the same row.
      val sourceId = source.text("id").ifBlank { stable("$user/manual/${metric.key}/$day/${number.toInt()}/${recorded.orEmpty()}") }
      val provenance = JSONObject().put("source", "home_os_manual").put("manual", true)
      // Only steps and sleep produce rows; other matching metrics are read but emit nothing.
      when (source.text("metric")) {
        "steps" -> emitProjected(consume, "health_measurements", JSONObject().put("id", sourceId)
          .put("metric_code", "step_count_daily").put("value_numeric", number.toInt())
          .put("measured_at", "${day}T12:00:00Z").put("unit_normalized", "steps")
          .put("verified", true).put("metadata", provenance), recorded, "daily/$sourceId")
        "sleep" -> {
          // Sleep ends at local noon of the day, or at the recorded time if that is earlier; 480
          // minutes gives a start eight hours before that end.
          val reference = day.atTime(12, 0).atZone(zone).toInstant()
          val end = recorded?.let(Instant::parse)?.let { minOf(reference, it) } ?: reference
          emitProjected(consume, "sleep_sessions", JSONObject().put("id", sourceId)
            .put("started_at", end.minusSeconds(number.toLong() * 60).toString()).put("ended_at", end.toString())
            .put("sleep_minutes", number.toInt()).put("metadata", provenance), recorded, "daily/$sourceId")
        }
      }
    }
    // The snapshot's collection time is the fallback timestamp for rows that have no recorded_at
    // of their own.
    val collected = health?.text("collected_at")?.let(::normalizeInstant)
    DailyTotals.rows(health, "weights").forEach { source ->
      val id = stable("$user/${source.getString("id")}")
      emitProjected(consume, "health_measurements", JSONObject().put("id", id).put("metric_code", "weight_kg")
        .put("value_numeric", source.get("value_kg")).put("measured_at", source.getString("measured_at"))
        .put("unit_normalized", "kg").put("verified", false).put("metadata", JSONObject().put("source", "health_connect").put("origin", source.text("source"))), observedAt(collected, source), "hc-weight/$id")
    }
    DailyTotals.rows(health, "steps").forEach { source ->
      val date = source.getString("date")
      // An existing remote summary for the date is copied and only its step count and metadata are
      // replaced, so its id and other fields survive.
      val remote = activity.firstOrNull { it.text("activity_date") == date }
      val summary = (remote?.let(::copy) ?: JSONObject()
        .put("id", stable("$user/hc-steps/$date")).put("activity_date", date))
        .put("step_count", source.getInt("count"))
      summary.mapAt("metadata")
        .provenance(source).put("step_source", if (HealthSourcePriority.isSamsung(source)) "samsung_health" else "health_connect").put("collected_at", observedAt(collected, source) ?: JSONObject.NULL)
      emitProjected(consume, "activity_daily_summaries", summary,
        observedAt(collected, source), "hc-steps/$date", remote)
    }
    DailyTotals.rows(health, "sleep").forEach { source ->
      val day = source.getString("date")
      val duration = source.getLong("duration_minutes")
      // Instant.parse throws on a missing or malformed window_end, which aborts the projection.
      val end = Instant.parse(source.getString("window_end"))
      emitProjected(consume, "sleep_sessions", JSONObject().put("id", stable("$user/hc-sleep/$day"))
        .put("started_at", end.minusSeconds(duration * 60).toString()).put("ended_at", end.toString())
        .put("sleep_minutes", duration).put("metadata", JSONObject().put("source", "health_connect_aggregate").put("local_date", day).put("timezone", zone.id).put("collected_at", observedAt(collected, source) ?: JSONObject.NULL).provenance(source)), observedAt(collected, source), "hc-sleep/$day")
    }
  }

  /**
   * If recorded_at is present but does not parse, the result is null; the collection time is used
   * only when the key is absent.
   */
  private fun observedAt(collected: String?, source: JSONObject): String? =
    if (source.has("recorded_at")) normalizeInstant(source.text("recorded_at")) else collected

  /**
   * Adds the provider, the origin (or null) and the transport to a metadata object and returns
   * that same object for chaining.
   */
  private fun JSONObject.provenance(source: JSONObject): JSONObject =
    put("data_provider", if (HealthSourcePriority.isSamsung(source)) "samsung_health" else "health_connect")
      .put("data_origin", source.opt("data_origin") ?: JSONObject.NULL)
      .put("transport", "health_connect")
}
