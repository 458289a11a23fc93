/*
 * Lets the caller pick a storage folder with the system folder picker, list the finished backups
 * in it, read one back in base64 chunks, and write and publish a new backup through
 * GeneticsDocuments. handle dispatches on the action string. "medicalSyncChoose" must come first,
 * because it creates the single Session whose random token every later action must echo. Reading
 * is "medicalSyncOpen" followed by repeated "medicalSyncRead" calls until null comes back. Writing
 * is "medicalSyncWrite" followed by "medicalSyncPublish", and invalidate drops everything.
 */
package com.lorlatro.healthbridge

import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MedicalSyncFolder(private val activity: AppCompatActivity, private val files: GeneticsDocuments) {
    private val resolver = activity.contentResolver
    private var pending: CompletableDeferred<Uri?>? = null
    private var state: Session? = null
    /**
     * The callback completes whichever deferred choose is awaiting. Result launchers must be
     * registered before the activity starts, so this object has to be built early.
     */
    private val picker = activity.registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        pending?.complete(uri)
        pending = null
    }

    /**
     * docs maps backup id to its document URI. Only one open input and one in-progress write
     * (writing plus writeToken) exist at a time.
     */
    private data class Session(
        val token: String,
        val tree: Uri,
        val root: Uri,
        val prefix: String,
        val valid: () -> Boolean,
        val docs: Map<String, Uri>,
        var input: InputStream? = null,
        var writing: String? = null,
        var writeToken: String? = null,
    )

    /**
     * Completing with null makes an awaiting choose fail with its cancel error. Close failures are
     * ignored.
     */
    fun invalidate() {
        pending?.complete(null); pending = null
        state?.input?.let { runCatching { it.close() } }
        state = null
    }

    suspend fun handle(action: String, request: JSONObject, valid: () -> Boolean): Any {
        check(valid()) { "Медицинский профиль закрыт" }
        if (action == "medicalSyncChoose") {
            // A second choose is refused until invalidate or "medicalSyncEnd" clears the current
            // session.
            check(pending == null && state == null)
            val prefix = request.getString("prefix")
            // Exactly 32 lowercase hex characters, so the prefix cannot add other characters to
            // file names.
            require(prefix.matches(Regex("[0-9a-f]{32}")))
            val deferred = CompletableDeferred<Uri?>(); pending = deferred
            // Clearing pending on failure keeps the check above from blocking later chooses.
            try { picker.launch(null) } catch (e: Exception) { pending = null; throw e }
            val tree = deferred.await() ?: error("Выбор папки отменён")
            // valid is checked again because the profile may close while the picker is open.
            check(tree.scheme == "content" && valid())
            val root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val docs = withContext(Dispatchers.IO) {
                // Matching names are gathered first. Each ".ready" marker with a 36-character id
                // is then paired with the ".homebackup" of the same id, and a marker without its
                // backup file is dropped.
                val all = LinkedHashMap<String, Uri>()
                val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(0) ?: continue
                        if (name.startsWith("HomeOS-$prefix-")) all[name] = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(1))
                    }
                } ?: error("Не удалось прочитать папку")
                // A backup is listed only once its ".ready" marker exists.
                all.keys.mapNotNull { name -> name.removePrefix("HomeOS-$prefix-").removeSuffix(".ready").takeIf { name.endsWith(".ready") && it.matches(Regex("[a-f0-9-]{36}")) }?.let { id -> all["HomeOS-$prefix-$id.homebackup"]?.let { id to it } } }.toMap()
            }
            check(valid())
            val token = UUID.randomUUID().toString()
            val session = Session(token, tree, root, prefix, valid, docs)
            state = session
            return JSONObject().put("token", session.token).put("files", JSONArray(docs.keys.sorted()))
        }
        val session = checkNotNull(state)
        // Every later action must carry this session's token.
        check(session.token == request.getString("token") && session.valid())

        when (action) {
            "medicalSyncOpen" -> {
                check(session.input == null)
                // getValue throws for an id not in the listing, so only listed backups can be
                // opened.
                val uri = session.docs.getValue(request.getString("id"))
                session.input = checkNotNull(withContext(Dispatchers.IO) { resolver.openInputStream(uri) })
                // A session invalidated while the stream opened no longer closes it, so it is closed here.
                if (state !== session) session.input?.let { runCatching { it.close() } }
                check(state === session)
                return true
            }
            "medicalSyncRead" -> return withContext(Dispatchers.IO) {
                val input = checkNotNull(session.input)
                // At most eight default buffers are read per call, and a read may return fewer
                // bytes.
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                val read = input.read(buffer)
                check(session.valid())
                // At end of stream the input is closed and cleared, which allows another open, and
                // JSON null is returned.
                if (read < 0) { input.close(); session.input = null; JSONObject.NULL }
                else { check(read > 0); Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP) }
            }
            "medicalSyncWrite" -> {
                check(session.writing == null)
                val id = UUID.randomUUID().toString()
                // The fresh id also names the ".ready" marker written at publish.
                val uri = checkNotNull(withContext(Dispatchers.IO) { DocumentsContract.createDocument(resolver, session.root, "application/octet-stream", "HomeOS-${session.prefix}-$id.homebackup") })
                val result = files.attach(uri, session.valid)
                session.writing = id; session.writeToken = result.getString("token")
                return result
            }
            "medicalSyncPublish" -> {
                // The caller must present the token returned by the write step.
                check(request.getString("output") == session.writeToken)
                val id = checkNotNull(session.writing)
                files.finish(JSONObject().put("token", session.writeToken))
                check(session.valid())
                // The marker is created only after finish, so a later choose lists only completed
                // backups.
                checkNotNull(withContext(Dispatchers.IO) { DocumentsContract.createDocument(resolver, session.root, "application/octet-stream", "HomeOS-${session.prefix}-$id.ready") })
                session.writing = null; session.writeToken = null
                return id
            }
            "medicalSyncEnd" -> {
                // An unpublished write is aborted first, and abort failures are ignored.
                session.writeToken?.let { runCatching { files.abort(JSONObject().put("token", it)) } }
                invalidate()
                return true
            }
            else -> error("Неизвестная операция с папкой")
        }
    }
}
