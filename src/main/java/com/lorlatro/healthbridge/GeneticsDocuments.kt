/*
 * Lets a caller pick one input document and stream one encrypted export into a newly created
 * document, both through the system document pickers. choose launches an open-document picker and
 * answers its ValueCallback only with a content URI whose display name ends in an allowed
 * extension. begin launches a create-document picker, waits on a CompletableDeferred for the
 * result handler, then hands the URI to attach, which opens it for writing and issues a token.
 * chunk, finish and abort must follow with that token and run one at a time under the mutex; a
 * failure during an export closes the stream and deletes the partial document. invalidate drops
 * any pending pick and any open export.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.ValueCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID

class GeneticsDocuments(private val activity: AppCompatActivity) {
    /**
     * Pending open request: the callback to answer, the extensions the chosen display name must
     * end with, and a validity check that is run again when the result arrives.
     */
    private data class Import(
        val callback: ValueCallback<Array<Uri>>,
        val extensions: Set<String>,
        val valid: () -> Boolean,
    )

    /**
     * State of the single open export: sequence is the next chunk index expected, bytes the
     * running total written, and prefix holds header bytes until the newline that ends the header
     * line arrives.
     */
    internal data class Export(
        val token: String,
        val uri: Uri,
        val stream: OutputStream,
        val valid: () -> Boolean,
        var sequence: Int = 0,
        var bytes: Long = 0,
        var headerChecked: Boolean = false,
        val prefix: ByteArrayOutputStream = ByteArrayOutputStream(),
    )

    /**
     * Serializes attach, chunk, finish and abort, so sequence checks and stream writes never
     * interleave.
     */
    private val mutex = Mutex()
    private var input: Import? = null
    private var output: Export? = null
    private var destination: CompletableDeferred<Uri?>? = null
    /**
     * Each busy flag blocks a second launch of the same picker until its result handler runs or
     * the launch fails.
     */
    private var inputBusy = false
    private var destinationBusy = false
    /**
     * Clears the busy flag and the pending request before any check, so every result uses up the
     * request. Acceptance needs RESULT_OK, a content URI, a pending request that is still valid,
     * and a display name ending case-insensitively in an allowed extension, e.g. "Scan.VCF.GZ"
     * matches ".vcf.gz". Any exception counts as rejection.
     */
    private val open = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        inputBusy = false
        val request = input
        input = null
        val uri = result.data?.data
        val accepted = runCatching {
            if (result.resultCode != Activity.RESULT_OK || uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT || request == null) return@runCatching false
            if (!request.valid()) return@runCatching false
            // A null cursor from the query rejects the file.
            val name = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
                ?: return@runCatching false
            request.extensions.any { name.endsWith(it, true) }
        }.getOrDefault(false)
        // The non-null assertion is reached only when accepted is true, which already required uri
        // to be non-null.
        request?.callback?.onReceiveValue(if (accepted) arrayOf(uri!!) else null)
    }
    /**
     * A waiting begin receives the URI, or null on cancel. If no request is waiting any more, e.g.
     * after invalidate, the newly created document is deleted so no empty file is left behind.
     */
    private val create = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        destinationBusy = false
        val request = destination
        val uri = result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK && it.scheme == ContentResolver.SCHEME_CONTENT }
        destination = null
        if (request?.isCompleted == false) request.complete(uri) else if (uri != null) discard(uri)
    }

    /**
     * Always returns true; bad requests are answered with null at once. The set must be exactly
     * the dictionary set or a subset of genetics plus medical extensions, so {".vcf", ".pdf"}
     * passes but {".json", ".homeknowledge", ".txt"} does not.
     */
    fun choose(callback: ValueCallback<Array<Uri>>, extensions: Set<String> = setOf(".homebackup"), valid: () -> Boolean): Boolean {
        if (inputBusy || !valid() || extensions.isEmpty() || (
                extensions != dictionaryExtensions &&
                    !(geneticsExtensions + medicalExtensions).containsAll(extensions)
                )
        ) {
            callback.onReceiveValue(null)
            return true
        }
        input = Import(callback, extensions, valid)
        inputBusy = true
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                // The MIME filter applies only when no medical extension is requested. The
                // dictionary set contains ".json", which is also medical, so dictionary picks are
                // unfiltered too.
                if (extensions.none { it in medicalExtensions }) {
                    putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        arrayOf(
                            "application/octet-stream",
                            "application/json",
                            "text/plain",
                            "text/x-vcard",
                            "application/gzip",
                            "application/x-gzip",
                        ),
                    )
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            open.launch(intent)
        } catch (exception: Exception) {
            inputBusy = false
            input = null
            callback.onReceiveValue(null)
        }
        return true
    }

    /**
     * Requires no pending destination and no open export. A name outside the pattern falls back to
     * the default title, e.g. "my file.homebackup" fails because of its space.
     */
    suspend fun begin(name: String, valid: () -> Boolean): JSONObject {
        check(valid() && !destinationBusy && output == null)
        val request = CompletableDeferred<Uri?>()
        destination = request
        destinationBusy = true
        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_TITLE, name.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,100}\\.homebackup")) } ?: "Home-OS-genetics.homebackup")
            }
            create.launch(intent)
        } catch (exception: Exception) {
            destinationBusy = false
            destination = null
            request.cancel()
            throw exception
        }
        // A cancelled picker gives null and ends begin with an exception.
        val uri = request.await() ?: error("Document selection cancelled")
        return attach(uri, valid)
    }

    /**
     * Any failure deletes the document at uri, including a failed precondition check.
     */
    suspend fun attach(uri: Uri, valid: () -> Boolean): JSONObject = try {
        mutex.withLock {
            check(valid() && output == null)
            // "wt" opens the document for writing and truncates it. Validity is checked again
            // after this blocking open because the profile may change meanwhile.
            val stream = withContext(Dispatchers.IO) { activity.contentResolver.openOutputStream(uri, "wt") } ?: error("Cannot open document")
            if (!valid()) {
                stream.close()
                error("Profile changed")
            }
            val export = Export(UUID.randomUUID().toString(), uri, stream, valid)
            output = export
            // 262144 matches the decoded size limit that chunk enforces.
            JSONObject().put("token", export.token).put("maxChunkBytes", 256 * 1024)
        }
    } catch (exception: Exception) {
        discard(uri)
        throw exception
    }

    /**
     * checked runs before the try, so a request with a wrong token fails without ending the open
     * export.
     */
    suspend fun chunk(request: JSONObject): JSONObject = mutex.withLock {
        val export = checked(request)
        try {
            // Chunks must arrive in order without repeats: after chunks 0 and 1 only sequence 2 is
            // accepted.
            check(request.getInt("sequence") == export.sequence)
            val encoded = request.getString("data")
            // 349528 is the Base64 length of a full 262144-byte chunk, since 4 × ceil(262144 / 3)
            // = 349528.
            check(encoded.length in 1 until 349529 && encoded.matches(Regex("[A-Za-z0-9+/]*={0,2}")))
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            // The running total is capped at 2^32 bytes.
            check(bytes.size in 1..(256 * 1024) && export.bytes + bytes.size <= 4_294_967_296)
            withContext(Dispatchers.IO) {
                check(export.valid())
                // Nothing reaches the document until the header line is complete. Bytes before the
                // first newline collect in prefix across chunks, up to 16384. Once a newline
                // appears, the header is parsed and checked, then the prefix, the newline and the
                // rest of the chunk are written.
                if (!export.headerChecked) {
                    // The first line is a JSON header that must describe an encrypted export.
                    val separator = bytes.indexOf('\n'.code.toByte()).takeIf { it >= 0 } ?: bytes.size
                    check(export.prefix.size() + separator <= 16_384)
                    export.prefix.write(bytes, 0, separator)
                    if (separator < bytes.size) {
                        val header = JSONObject(export.prefix.toString(Charsets.UTF_8.name()))
                        check(header.optString("format") in setOf("homeos-genetics-encrypted-v1", "homeos-medical-encrypted-v2") && header.optJSONObject("vault") != null)
                        export.stream.write(export.prefix.toByteArray())
                        export.stream.write('\n'.code)
                        export.stream.write(bytes, separator + 1, bytes.size - separator - 1)
                        export.prefix.reset()
                        export.headerChecked = true
                    }
                } else {
                    export.stream.write(bytes)
                }
            }
            // Counters advance only after the write succeeded; the reply echoes the index of the
            // chunk just accepted.
            export.bytes += bytes.size
            export.sequence++
            JSONObject().put("sequence", export.sequence - 1).put("bytes", export.bytes)
        } catch (exception: Exception) {
            // Any failure ends the export and deletes the partial document, so the client must
            // start over with begin.
            closeOutput(false)
            throw exception
        }
    }

    suspend fun finish(request: JSONObject): Boolean = mutex.withLock {
        val export = checked(request)
        try {
            // Succeeds only after a validated header and at least one byte; the finished document
            // is kept.
            check(export.headerChecked && export.bytes > 0)
            withContext(Dispatchers.IO) {
                export.stream.flush()
                export.stream.close()
            }
            output = null
            true
        } catch (exception: Exception) {
            closeOutput(false)
            throw exception
        }
    }

    suspend fun abort(request: JSONObject): Boolean = mutex.withLock {
        checked(request)
        // A mismatched token has already thrown in checked, leaving the export open.
        closeOutput(keep = false)
        true
    }

    private fun checked(request: JSONObject): Export {
        val export = output ?: error("No open export")
        check(export.valid() && request.getString("token") == export.token)
        return export
    }

    private fun discard(uri: Uri) {
        // Deletion errors are ignored.
        runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }
    }

    private fun closeOutput(keep: Boolean) {
        // output is cleared before the close, so the export cannot be reused even if closing
        // throws.
        val export = output
        output = null
        if (export != null) {
            runCatching { export.stream.close() }
            if (!keep) discard(export.uri)
        }
    }

    fun invalidate() {
        input?.callback?.onReceiveValue(null)
        input = null
        // Completing with null makes a waiting begin throw; the later picker result then finds no
        // request and deletes its document.
        destination?.complete(null)
        destination = null
        closeOutput(false)
    }

    companion object {
        val geneticsExtensions = setOf(".homebackup", ".vcf", ".vcf.gz")
        val dictionaryExtensions = setOf(".json", ".homeknowledge")
        val medicalExtensions = setOf(".pdf", ".jpg", ".jpeg", ".png", ".webp", ".bmp", ".csv", ".tsv", ".txt", ".json")
        private val mimeExtensions = mapOf(
            "application/pdf" to setOf(".pdf"),
            "image/jpeg" to setOf(".jpg", ".jpeg"),
            "image/png" to setOf(".png"),
            "image/webp" to setOf(".webp"),
            "image/bmp" to setOf(".bmp"),
            "text/csv" to setOf(".csv"),
            "text/tab-separated-values" to setOf(".tsv"),
            "text/plain" to setOf(".txt"),
            "application/json" to setOf(".json"),
        )

        /**
         * Splits accept entries on commas, lowercases them, maps known MIME types to their
         * extensions and passes other entries through, e.g. ["image/jpeg, .PDF"] gives {".jpg",
         * ".jpeg", ".pdf"}.
         */
        fun extensionsFor(accept: Array<String>) = accept
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .flatMap { mimeExtensions[it] ?: setOf(it) }
            .toSet()
    }
}
