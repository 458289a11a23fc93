/*
 * Restores a medical backup into a fresh staging SQLite database and then publishes it under its
 * per-profile name. restore streams the backup through a byte cap and a SHA-256 digest into
 * MedicalBackupVerifier, which creates a Stage once the owner is known and feeds it file metadata
 * and encoded parts. Stage writes every part as a protected record inside one open transaction and
 * builds the document, archive and analysis index. After verification, seal writes a head record
 * with a proof of owner and source hash, commits and syncs the file. The registration callback
 * then renames it and fsyncs the directory, and dispose runs in finally whenever a stage was
 * created.
 */
package com.lorlatro.healthbridge

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.system.Os
import android.system.OsConstants
import java.io.FilterInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BetaMedicalRecovery {
    /**
     * Fails with IllegalStateException once more than 4 GiB have been read; the check follows the
     * increment, so the read that crosses the limit throws.
     */
    private class Limited(input: InputStream) : FilterInputStream(input) {
        var count = 0L
        override fun read(): Int = super.read().also { if (it >= 0) { count += 1; check(count <= 4L * 1024 * 1024 * 1024) } }
        /**
         * Only positive results are counted, so end of stream (-1) and empty reads leave count
         * unchanged.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int = `in`.read(b, off, len).also {
            if (it > 0) {
                count += it
                check(count <= 4L * 1024 * 1024 * 1024)
            }
        }
    }

    private class Stage(val context: Context, val owner: String) : MedicalBackupVerifier.Sink {
        val token = UUID.randomUUID().toString()
        val name = "medical-recovery-$token.db"
        val scope = SyncState.profileHash(owner)
        private val helper = PhoneMedicalData.recoveryStore(context, token)
        /**
         * The transaction opens at construction, so every record written before seal is committed
         * together or not at all.
         */
        private val db = helper.writableDatabase.also { it.beginTransaction() }
        private var closed = false
        /**
         * Metadata of the file being received: startFile must come before its part and finishFile
         * calls, which use its key and attach it.
         */
        private var active = JSONObject()
        private val documents = linkedMapOf<String, JSONObject>()
        private val archive = JSONObject()
        private var analysis: JSONObject? = null

        private fun put(id: String, text: String) {
            val values = ContentValues().apply {
                put("id", id)
                put("payload", PersonalArchiveStore.protectRecord(scope, id, text.toByteArray()))
                put("created", System.currentTimeMillis())
            }
            db.insertOrThrow("records", null, values)
        }

        override fun startFile(meta: JSONObject) {
            active = JSONObject().put("key", UUID.randomUUID().toString()).put("parts", meta.getInt("parts"))
                .put("size", meta.getLong("size")).put("sha", meta.getString("sha")).put("type", meta.optString("type"))
        }

        /**
         * Part record ids are "<key>:<number>", e.g. key k and part 3 give "k:3".
         */
        override fun part(number: Int, encoded: String) = put(active.getString("key") + ":" + number, encoded)
        override fun finishFile(meta: JSONObject, json: Any?) {
            val id = meta.getString("id")
            when (meta.getString("category")) {
                "document" -> {
                    // "document" and "original" entries share one object per id; seal requires
                    // every entry to have "file", so an id with only an original makes seal fail.
                    documents.getOrPut(id) { JSONObject().put("id", id) }.put("hash", meta.getString("hash")).put("file", active)
                }
                "original" -> documents.getOrPut(id) { JSONObject().put("id", id) }.put("original", active)
                "archive" -> {
                    // The first page for an id creates the day with a fresh rev and count 0; pages
                    // of 5 and 3 entries leave count 8.
                    val day = archive.optJSONObject(id) ?: JSONObject().put("rev", UUID.randomUUID().toString())
                        .put("count", 0).put("pages", JSONArray()).also { archive.put(id, it) }
                    val count = (json as JSONArray).length()
                    day.getJSONArray("pages").put(JSONObject().put("file", active).put("count", count))
                    day.put("count", day.getInt("count") + count)
                }
                "analysis" -> analysis = active
                else -> {}
            }
        }

        private fun index(bytes: ByteArray): JSONObject {
            val key = UUID.randomUUID().toString()
            // Ceiling division into 96 KiB chunks: 250,000 bytes gives 3 parts of 98,304, 98,304
            // and 53,392 bytes.
            val parts = (bytes.size + 96 * 1024 - 1) / (96 * 1024)
            for (part in 0 until parts) put("$key:$part", Base64.getEncoder().encodeToString(
                bytes.copyOfRange(part * 96 * 1024, minOf(bytes.size, (part + 1) * 96 * 1024))))
            // The descriptor has the same fields startFile records, so the root is read like any
            // other staged file.
            return JSONObject().put("key", key).put("parts", parts).put("size", bytes.size)
                .put("type", "application/json").put("sha", BetaMedicalRecovery.sha(bytes))
        }

        fun seal(sourceHash: String) {
            check(documents.values.all { it.has("file") })
            // The proof is kept in both head forms, so alreadyPublished can read it from the head
            // record without following root.
            val proof = JSONObject().put("owner", owner).put("source_sha256", sourceHash)
            val head = JSONObject().put("v", 1).put("rev", UUID.randomUUID().toString()).put("documents", JSONArray(documents.values.toList()))
                .put("archive", archive).put("recovery_proof", proof).also {
                    if (analysis != null) it.put("analysis", analysis)
                }
            val bytes = head.toString().toByteArray()
            // A head over 220,000 bytes is stored in parts through index, and the head record
            // keeps only rev, root and proof.
            val payload = if (bytes.size > 220_000) JSONObject().put("v", 1).put("rev", head.getString("rev"))
                .put("root", index(bytes)).put("recovery_proof", proof) else head
            put("head", payload.toString())
            db.setTransactionSuccessful()
            db.endTransaction()
            // The helper is closed before the file is synced; closed stops dispose from ending the
            // transaction a second time.
            helper.close()
            closed = true
            // Syncs the committed file to disk before the rename in restore can publish it.
            RandomAccessFile(context.getDatabasePath(name), "rw").use { it.fd.sync() }
        }

        // Deletes only the staged database created by this instance.
        fun dispose() {
            // If seal did not finish, ending the transaction without marking it successful rolls
            // back the staged records.
            if (!closed) {
                runCatching { if (db.inTransaction()) db.endTransaction() }
                helper.close()
                closed = true
            }
            // A UUID is 36 characters, so only a name of this staging form is ever deleted; after
            // a rename nothing remains under it.
            check(name.matches(Regex("medical-recovery-[0-9a-f-]{36}\\.db")))
            context.deleteDatabase(name)
        }
    }

    private fun sha(bytes: ByteArray) = PersonalArchiveStore.sha256(bytes)

    private fun empty(context: Context) = LocalBetaStore.read(context).length() == 0

    /**
     * True if any database with the published form medical-<64 hex>.db exists.
     */
    fun pending(context: Context) = context.databaseList().any { it.matches(Regex("medical-[0-9a-f]{64}[.]db")) }

    /**
     * Returns false when there is no target database and true only when its head proof matches
     * owner and source hash; any other existing head, or none, throws.
     */
    private fun alreadyPublished(context: Context, scope: String, owner: String, sourceHash: String): Boolean {
        val database = context.getDatabasePath("medical-$scope.db")
        if (!database.exists()) return false
        SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT payload FROM records WHERE id='head'", null).use { cursor ->
                if (!cursor.moveToFirst()) throw IllegalStateException("На устройстве уже есть медицинские данные")
                val head = JSONObject(String(PersonalArchiveStore.openRecord(scope, "head", cursor.getBlob(0))))
                val proof = head.optJSONObject("recovery_proof")
                if (proof == null || proof.optString("owner") != owner || proof.optString("source_sha256") != sourceHash) {
                    throw IllegalStateException("На устройстве уже есть медицинские данные")
                }
                return true
            }
        }
    }

    @Synchronized
    fun restore(
        context: Context,
        open: () -> InputStream,
        backupSecret: CharArray,
        name: String,
        password: CharArray,
        valid: () -> Boolean = { true },
        afterPublish: () -> Unit = {}
    ): MedicalBackupVerifier.Verified {
        // Restoring is refused unless local data is empty and valid() holds.
        if (!empty(context) || !valid()) throw IllegalStateException("Восстановление доступно только на пустом устройстве")
        // The name must be non-blank and at most 40 characters, and the password 8 to 128
        // characters.
        require(name.isNotBlank() && name.length <= 40 && password.size in 8..128)
        val digest = MessageDigest.getInstance("SHA-256")
        var stage: Stage? = null
        try {
            // The digest covers exactly the bytes the verifier reads; stage is recorded as soon as
            // it is created, so finally can dispose it even if verify throws.
            val verified = open().use { source ->
                MedicalBackupVerifier.verify(DigestInputStream(Limited(source), digest),
                    backupSecret, { valid() && empty(context) }) { owner -> Stage(context, owner).also { stage = it } }
            }
            // Re-checked after the long read, because either condition may have changed meanwhile.
            check(valid() && empty(context))
            // Lowercase hex; masking with 255 stops sign extension, so byte -1 becomes "ff".
            val sourceHash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
            val current = checkNotNull(stage)
            current.seal(sourceHash)
            BetaAccount.registerRecovered(context, name, password, verified.owner) {
                if (!valid()) throw IllegalStateException("Восстановление отменено")
                // A matching head from the same backup skips the rename, so repeating this
                // callback does not fail.
                if (!alreadyPublished(context, current.scope, verified.owner, sourceHash)) {
                    // Publish the staged database under its final name.
                    if (pending(context)) throw IllegalStateException("Продолжите восстановление из исходной медицинской копии")
                    val target = context.getDatabasePath("medical-${current.scope}.db")
                    // An existing target is never overwritten; a failed rename also throws.
                    if (target.exists() || !context.getDatabasePath(current.name).renameTo(target)) {
                        throw IllegalStateException("Не удалось сохранить медицинскую копию")
                    }
                }
                // Sync the database directory so the rename is durable.
                val parent = checkNotNull(context.getDatabasePath("medical-${current.scope}.db").parentFile)
                check(parent.isDirectory)
                // Fsync of the directory makes the rename durable.
                val directory = Os.open(parent.path, OsConstants.O_RDONLY, 0)
                try { Os.fsync(directory) } finally { Os.close(directory) }
                // Runs only after the publish and directory sync have succeeded.
                afterPublish()
            }
            return verified
        } finally { stage?.dispose() }
    }
}
