/*
 * Keeps one profile's medical library in a local SQLite store, medical-<profile hash>.db, the same
 * file a medical recovery publishes. Every record is sealed with PersonalArchiveStore under the
 * profile hash; the "head" record indexes documents, originals, archive pages and the analysis,
 * whose bytes lie in Base64 part records "<key>:<n>". handle answers the page's medical actions,
 * restoredRows feeds archived rows into table reads, projectForSync queues them for record sync,
 * and eraseImportedLibrary deletes the store.
 */
package com.lorlatro.healthbridge

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Page protocol (input is the request JSON; a missing store reads as empty):
 * - medicalOwner {} → {owner, present, rev}: owner is the identity id, present whether a head
 *   exists, rev its rev or null; throws when the head's recovery proof names another owner.
 * - medicalGet {id} → for "head" the full head object (a root-form head is read through its
 *   root), for any other id that record's text (a part is Base64); JSON null when missing.
 * - medicalArchivePage {table, page} → {rev, pages, rows}: the rows of page number page of
 *   head.archive[table]; a table with no archive gives {rev: null, pages: 0, rows: []}.
 * - medicalPut {id, text} → true: stores a new part record "<key>:<n>" (never replaces one) and
 *   opens a write if none is open.
 * - medicalCommit {base, head} → new rev: base must be the current head rev ("" or null when the
 *   store has none); head = {documents, archive, analysis?} whose files must all be stored. The
 *   head gets v 1, a fresh rev and the current recovery proof, and ends the open write.
 * - medicalRelease {} → number of records removed: ends the open write, deleting the records it
 *   put that the head does not use.
 * - medicalPrune {} → number of records removed: deletes every record the head does not use;
 *   refused while a write is open.
 */
class PhoneMedicalData(private val context: Context, private val profile: String, identity: JSONObject) {
    /**
     * Single-file SQLite (no WAL), so a staged store is complete once its .db file is synced.
     */
    private class Store(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        init { setWriteAheadLoggingEnabled(false) }
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY, payload BLOB, created INTEGER)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        /**
         * Datasets a medical library may archive; other archive ids are refused at commit and
         * never read.
         */
        val archiveTables = setOf(
            "medical_documents", "lab_results", "medical_entries", "health_measurements",
            "blood_pressure_readings", "health_events", "analysis_insights", "analysis_hypotheses",
            "view_genetic_coverage", "genetic_interpretations", "quit_campaign",
        )

        fun recoveryStore(c: Context, token: String): SQLiteOpenHelper = Store(c, "medical-recovery-$token.db")
    }

    private val user = identity.getString("id")
    private val scope = SyncState.profileHash(user)
    private val name = "medical-$scope.db"
    private var helper: Store? = null
    /**
     * Ids put since the open write began; null while no write is open.
     */
    private var written: MutableSet<String>? = null

    private fun exists() = context.getDatabasePath(name).exists()
    private fun db(): SQLiteDatabase = (helper ?: Store(context, name).also { helper = it }).writableDatabase

    private fun record(id: String): String? {
        if (!exists()) return null
        db().rawQuery("SELECT payload FROM records WHERE id=?", arrayOf(id)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return String(PersonalArchiveStore.openRecord(scope, id, cursor.getBlob(0)))
        }
    }

    private fun put(db: SQLiteDatabase, id: String, text: String) {
        db.insertOrThrow("records", null, ContentValues().apply {
            put("id", id)
            put("payload", PersonalArchiveStore.protectRecord(scope, id, text.toByteArray()))
            put("created", System.currentTimeMillis())
        })
    }

    private fun parts(file: JSONObject) = (0 until file.getInt("parts")).map { "${file.getString("key")}:$it" }

    private fun read(file: JSONObject): ByteArray {
        val out = ByteArrayOutputStream()
        parts(file).forEach { out.write(Base64.getDecoder().decode(checkNotNull(record(it)) { "Нет части $it" })) }
        return out.toByteArray()
    }

    private fun storedHead() = record("head")?.let(::JSONObject)

    /**
     * The full head: a root-form head record is replaced by the head stored in its root file.
     */
    private fun head(): JSONObject? = storedHead()?.let { stored -> stored.optJSONObject("root")?.let { JSONObject(String(read(it))) } ?: stored }

    /**
     * File descriptors the head points to: documents and originals, archive pages, analysis.
     */
    private fun files(head: JSONObject): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        head.optJSONArray("documents")?.let { list ->
            for (index in 0 until list.length()) list.getJSONObject(index).let { document ->
                document.optJSONObject("file")?.let(result::add)
                document.optJSONObject("original")?.let(result::add)
            }
        }
        head.optJSONObject("archive")?.let { archive ->
            archive.keys().forEach { table ->
                val pages = archive.getJSONObject(table).getJSONArray("pages")
                for (index in 0 until pages.length()) result += pages.getJSONObject(index).getJSONObject("file")
            }
        }
        head.optJSONObject("analysis")?.let(result::add)
        return result
    }

    /**
     * Every record the current head uses, the head and a root file included.
     */
    private fun referenced(): Set<String> {
        val ids = mutableSetOf("head")
        val stored = storedHead() ?: return ids
        stored.optJSONObject("root")?.let { ids += parts(it) }
        head()?.let { files(it).forEach { file -> ids += parts(file) } }
        return ids
    }

    private fun remove(ids: Collection<String>): Int {
        if (ids.isEmpty() || !exists()) return 0
        val db = db()
        db.beginTransaction()
        try {
            val count = ids.sumOf { db.delete("records", "id=?", arrayOf(it)) }
            db.setTransactionSuccessful()
            return count
        } finally { db.endTransaction() }
    }

    private fun page(file: JSONObject): List<JSONObject> = JSONArray(String(read(file))).let { rows -> (0 until rows.length()).map(rows::getJSONObject) }

    /**
     * Rows of every page of head.archive[table]; empty without a store, a head or that table.
     */
    @Synchronized
    fun restoredRows(table: String): List<JSONObject> {
        if (table !in archiveTables) return emptyList()
        val pages = head()?.optJSONObject("archive")?.optJSONObject(table)?.getJSONArray("pages") ?: return emptyList()
        return (0 until pages.length()).flatMap { page(pages.getJSONObject(it).getJSONObject("file")) }
    }

    /**
     * Queues archived rows of the synced tables as new rows, once: a key the journal already
     * knows (cloud row, version, pending op, phone edit or alias) is left alone.
     */
    @Synchronized
    fun projectForSync() {
        val tables = archiveTables.filter { it in DeviceSyncJournal.tables }.associateWith(::restoredRows)
        if (tables.values.all { it.isEmpty() }) return
        PhoneRepository.changeFromSync(context, profile) { db ->
            tables.forEach { (table, rows) ->
                rows.forEach { source ->
                    val key = DeviceSyncJournal.key(table, source)
                    val known = listOf("sync_cloud", "sync_versions", "sync_outbox", "phone_tables", "sync_key_aliases")
                        .any { db.optJSONObject(it)?.optJSONObject(table)?.has(key) == true }
                    if (key.isBlank() || known) return@forEach
                    val row = JSONObject(source.toString()).put("owner_id", user)
                    DeviceSyncJournal.queue(db, table, key, null, row, row.text("created_at").ifEmpty { null })
                }
            }
        }
    }

    /**
     * One receipt per stored document and archived dataset, plus the analysis when present.
     */
    @Synchronized
    fun progressEvents(): JSONArray {
        val result = JSONArray()
        val head = head() ?: return result
        head.optJSONArray("documents")?.let { list ->
            for (index in 0 until list.length()) list.getJSONObject(index).let {
                result.put(JSONObject().put("kind", "document").put("id", it.getString("id")).put("hash", it.opt("hash")))
            }
        }
        head.optJSONObject("archive")?.let { archive ->
            archive.keys().forEach { table ->
                val entry = archive.getJSONObject(table)
                result.put(JSONObject().put("kind", "archive").put("table", table).put("rev", entry.opt("rev")).put("count", entry.optInt("count")))
            }
        }
        head.optJSONObject("analysis")?.let { result.put(JSONObject().put("kind", "analysis").put("sha", it.opt("sha"))) }
        return result
    }

    /**
     * Deletes the whole store; throws if the file is still there afterwards.
     */
    @Synchronized
    fun eraseImportedLibrary() {
        helper?.close()
        helper = null
        written = null
        context.deleteDatabase(name)
        check(!exists()) { "Не удалось удалить медицинские данные" }
    }

    @Synchronized
    fun handle(action: String, input: JSONObject): Any = when (action) {
        "medicalOwner" -> {
            val head = head()
            val proof = head?.optJSONObject("recovery_proof")
            check(proof == null || proof.text("owner") == user) { "Медицинские данные принадлежат другому профилю" }
            JSONObject().put("owner", user).put("present", head != null).put("rev", head?.opt("rev") ?: JSONObject.NULL)
        }
        "medicalGet" -> {
            val id = input.getString("id")
            (if (id == "head") head() else record(id)) ?: JSONObject.NULL
        }
        "medicalArchivePage" -> {
            val table = input.getString("table")
            require(table in archiveTables)
            val entry = head()?.optJSONObject("archive")?.optJSONObject(table)
            if (entry == null) JSONObject().put("rev", JSONObject.NULL).put("pages", 0).put("rows", JSONArray())
            else {
                val pages = entry.getJSONArray("pages")
                val number = input.getInt("page")
                require(number in 0 until pages.length())
                JSONObject().put("rev", entry.opt("rev")).put("pages", pages.length())
                    .put("rows", JSONArray(page(pages.getJSONObject(number).getJSONObject("file"))))
            }
        }
        "medicalPut" -> {
            val id = input.getString("id")
            // Only part records are put; the head changes through medicalCommit alone.
            require(id.matches(Regex("[^:]+:[0-9]+")))
            put(db(), id, input.getString("text"))
            (written ?: mutableSetOf<String>().also { written = it }).add(id)
            true
        }
        "medicalCommit" -> {
            val stored = storedHead()
            check((stored?.text("rev") ?: "") == input.text("base")) { "Медицинские данные изменились" }
            val next = JSONObject(input.getJSONObject("head").toString())
            next.optJSONObject("archive")?.keys()?.forEach { require(it in archiveTables) }
            val db = db()
            files(next).flatMap(::parts).forEach {
                check(DatabaseUtils.queryNumEntries(db, "records", "id=?", arrayOf(it)) > 0) { "Нет части $it" }
            }
            val rev = UUID.randomUUID().toString()
            next.put("v", 1).put("rev", rev).remove("root")
            next.remove("recovery_proof")
            stored?.optJSONObject("recovery_proof")?.let { next.put("recovery_proof", it) }
            val bytes = next.toString().toByteArray()
            db.beginTransaction()
            try {
                db.delete("records", "id=?", arrayOf("head"))
                // As in a recovered store, a head over 220,000 bytes is kept in 96 KiB parts and
                // the head record holds only rev, root and proof.
                val record = if (bytes.size <= 220_000) next else {
                    val key = UUID.randomUUID().toString()
                    val count = (bytes.size + 96 * 1024 - 1) / (96 * 1024)
                    for (part in 0 until count) put(db, "$key:$part", Base64.getEncoder().encodeToString(
                        bytes.copyOfRange(part * 96 * 1024, minOf(bytes.size, (part + 1) * 96 * 1024))))
                    JSONObject().put("v", 1).put("rev", rev).put("root", JSONObject().put("key", key).put("parts", count)
                        .put("size", bytes.size).put("type", "application/json").put("sha", PersonalArchiveStore.sha256(bytes)))
                        .also { root -> next.optJSONObject("recovery_proof")?.let { root.put("recovery_proof", it) } }
                }
                put(db, "head", record.toString())
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            written = null
            rev
        }
        "medicalRelease" -> {
            val ids = written ?: emptySet()
            written = null
            remove(ids - referenced())
        }
        "medicalPrune" -> {
            check(written == null) { "Сначала завершите запись" }
            if (!exists()) 0 else {
                val keep = referenced()
                val all = mutableListOf<String>()
                db().rawQuery("SELECT id FROM records", null).use { while (it.moveToNext()) all += it.getString(0) }
                remove(all.filter { it !in keep })
            }
        }
        else -> throw IllegalStateException("Действие недоступно")
    }
}
