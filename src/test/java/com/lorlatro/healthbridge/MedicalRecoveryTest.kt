/*
 * Recovery from a medical copy on an empty phone, from the entrance's button through the
 * document picker to the opened profile; refusals of a wrong secret, a damaged copy and a phone
 * that is not empty. Also the medical tests' shared parts: a .homebackup writer, a document store
 * served as the system pickers serve one, and the pickers' answer.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.widget.CheckBox
import com.lorlatro.healthbridge.TestHost.root
import com.lorlatro.healthbridge.stubs.AndroidKeyStoreStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A medical copy in the format MedicalBackupVerifier documents, from this test's own records. */
internal object TestBackup {
    /**
     * OWNER goes into the header and is the AAD each secret uses when it wraps the data key, so a
     * key entry opens only with these exact owner bytes.
     */
    const val OWNER = "6f1c2a54-2d1e-4b7a-9a53-0c8d2e4f1a77"
    const val PASSWORD = "backup password 1"
    /**
     * This is the second of the two secrets. Each secret wraps the same data key, so either one
     * opens the copy; the entrance test submits this one.
     */
    const val RECOVERY_KEY = "RK-7Q2M-9X4D-1F6B"
    /**
     * bytes() cuts these bytes into 16-byte parts, and MedicalStoreTest reassembles them and
     * compares them byte for byte.
     */
    val document = "Общий анализ крови, 12.03.2024: гемоглобин 132 г/л".toByteArray()
    /**
     * Both rows carry OWNER as owner_id, and MedicalStoreTest expects them back from page 0 in
     * this order, lab-1 then lab-2.
     */
    val labs = JSONArray().put(JSONObject().put("id", "lab-1").put("owner_id", OWNER).put("value", 132))
        .put(JSONObject().put("id", "lab-2").put("owner_id", OWNER).put("value", 4.8))
    /**
     * This is a single date_of_birth measurement; its value_text is what the restored profile
     * reports as birth_date.
     */
    val birth = JSONArray().put(JSONObject().put("id", "dob-1").put("owner_id", OWNER)
        .put("metric_code", "date_of_birth").put("value_text", "1990-04-01").put("measured_at", "2024-01-01T00:00:00Z"))

    /**
     * Gives lowercase hex at two characters per byte, so a SHA-256 digest is always 64 characters.
     * It fills each file frame's sha and the page that MedicalStoreTest commits.
     */
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The output is laid out as a 12-byte IV followed by the ciphertext and its 16-byte tag, so 32
     * plain bytes seal to 12 + 32 + 16 = 60 bytes. Opening it needs the same aad byte for byte.
     */
    private fun seal(key: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        // A fresh random IV is drawn on each call, so sealing the same plaintext twice gives
        // different bytes.
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        return iv + Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); updateAAD(aad); doFinal(plain)
        }
    }

    /** [wrongSha] declares another digest for the document; [end] false leaves the end frame out. */
    fun bytes(wrongSha: Boolean = false, end: Boolean = true): ByteArray {
        // A random 32-byte AES-256 data key. Every frame is sealed under it, and each secret wraps
        // its own copy of it.
        val data = ByteArray(32).also(SecureRandom()::nextBytes)
        val b64 = Base64.getEncoder()
        // Builds one key entry per secret, password first and then the recovery key, each with its
        // own random 16-byte salt.
        val keys = JSONArray(listOf(PASSWORD, RECOVERY_KEY).map { secret ->
            val salt = ByteArray(16).also(SecureRandom()::nextBytes)
            // PBKDF2-HMAC-SHA256 with 1000 iterations and a 256-bit output gives a 32-byte
            // key-encryption key. The entry records the iterations and the salt so a reader can
            // derive the same key again.
            val kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(secret.toCharArray(), salt, 1000, 256)).encoded
            val wrapped = seal(kek, OWNER.toByteArray(), data)
            // The sealed 60 bytes are split back apart: the first 12 go to "iv", and the remaining
            // 48 (32 key bytes plus the 16-byte tag) go to "key".
            JSONObject().put("kdf", "pbkdf2-sha256").put("iterations", 1000).put("salt", b64.encodeToString(salt))
                .put("iv", b64.encodeToString(wrapped.copyOf(12))).put("key", b64.encodeToString(wrapped.copyOfRange(12, wrapped.size)))
        })
        // The stream is one JSON header line ending in "\n", followed by the frames back to back
        // with no separator.
        val out = ByteArrayOutputStream()
        out.write((JSONObject().put("format", "homeos-medical-encrypted-v2").put("owner", OWNER)
            .put("vault", JSONObject().put("keys", keys)).toString() + "\n").toByteArray())
        // Frames are written into the same buffer right after the header. writeInt puts a 4-byte
        // big-endian length in front of each frame.
        val frames = DataOutputStream(out)
        // The frame counter runs from 0 across all files and the end frame. Its decimal text is
        // each frame's AAD, so the frame sealed as "5" opens only with AAD "5".
        var index = 0
        // index++ hands out the current value before incrementing, so the header of the first file
        // is frame 0.
        fun frame(json: JSONObject) = seal(data, (index++).toString().toByteArray(), json.toString().toByteArray()).let { frames.writeInt(it.size); frames.write(it) }
        // One document and two archive datasets are stored, each archive dataset under its table's
        // name.
        val files = listOf(Triple("doc-1", "document", document), Triple("lab_results", "archive", labs.toString().toByteArray()),
            Triple("health_measurements", "archive", birth.toString().toByteArray()))
        for ((id, category, content) in files) {
            // Splits the content into 16-byte slices. For example, 40 bytes give slices starting
            // at 0, 16 and 32 with sizes 16, 16 and 8; empty content gives no slices and "parts"
            // 0.
            val slices = (content.indices step 16).map { content.copyOfRange(it, minOf(it + 16, content.size)) }
            // A file frame comes before its parts and declares how many parts there are, the total
            // size and the digest of the whole content.
            frame(JSONObject().put("t", "file").put("id", id).put("category", category).put("parts", slices.size).put("size", content.size)
                .put("sha", sha(if (wrongSha && category == "document") labs.toString().toByteArray() else content)))
            // Part frames are numbered from 0 within their file, and each carries its slice as
            // Base64.
            slices.forEachIndexed { n, slice -> frame(JSONObject().put("t", "part").put("n", n).put("data", b64.encodeToString(slice))) }
        }
        // The end frame counts 3 files and names doc-1 as the document. Leaving it out makes a
        // copy that the test expects to be refused as cut short.
        if (end) frame(JSONObject().put("t", "end").put("files", files.size).put("documents", JSONArray().put("doc-1")))
        return out.toByteArray()
    }

    /** Restores this copy as the entrance's recovery does, under [secret]. */
    fun restore(bytes: ByteArray = bytes(), secret: String = PASSWORD, password: String = "new password 1") {
        AndroidKeyStoreStub.install()
        // The source is passed as a lambda that opens a new stream over the same bytes on each
        // call. The secrets are passed as char arrays, and the profile name is fixed.
        BetaMedicalRecovery.restore(TestHost.app, { ByteArrayInputStream(bytes) }, secret.toCharArray(), "Аня", password.toCharArray())
    }
}

/** The system's document storage as its pickers hand it out: one folder, its files the documents. */
internal class TestDocuments : ContentProvider() {
    companion object {
        /**
         * Both the tree URI and every document URI are built on this authority.
         */
        const val AUTHORITY = "test.documents"
        /**
         * Registers the provider under AUTHORITY and returns the created instance, so each test
         * that installs it gets a new provider.
         */
        fun install(): TestDocuments = Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY)
    }

    /**
     * This is lazy because context exists only once the provider is attached. Each document's id
     * is also its file name in this folder.
     */
    val dir by lazy { File(context!!.cacheDir, "documents").apply { mkdirs() } }
    val tree: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
    /**
     * Writes or overwrites the named file (empty by default) and returns the document URI that the
     * picker's answer hands to the activity.
     */
    fun put(name: String, bytes: ByteArray = ByteArray(0)): Uri =
        DocumentsContract.buildDocumentUri(AUTHORITY, name).also { File(dir, name).writeBytes(bytes) }
    /**
     * Sorted so that listings come out in the same order every time.
     */
    fun names() = dir.list()!!.sorted()

    override fun onCreate() = true
    /**
     * A URI whose last segment is "children" lists every file in the folder; any other URI answers
     * for the single document its id names. MatrixCursor ignores values for columns that are not
     * in the projection, so the size column appears only when a caller asks for it.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            val ids = if (uri.lastPathSegment == "children") names() else listOf(DocumentsContract.getDocumentId(uri))
            // File.length() reports 0 for a name that has no file, so an unknown id still gets a
            // row with size 0.
            ids.forEach { newRow().add(Document.COLUMN_DOCUMENT_ID, it).add(Document.COLUMN_DISPLAY_NAME, it).add(Document.COLUMN_SIZE, File(dir, it).length()) }
        }
    /**
     * Opens the file that the document id names, in the mode string ("r", "w", ...) that the
     * caller passed.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    /** DocumentsContract.createDocument and deleteDocument arrive here as the provider calls they are. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Both handled calls read their target URI from the "uri" extra; if it is absent,
        // checkNotNull throws an IllegalStateException.
        val target = checkNotNull(extras?.getParcelable("uri", Uri::class.java))
        return when (method) {
            "android:createDocument" -> Bundle().apply {
                // createNewFile leaves an existing file with the same name untouched. The returned
                // URI is built under the tree of the target URI.
                val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!.also { File(dir, it).createNewFile() }
                putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(target, name))
            }
            "android:deleteDocument" -> Bundle().also { File(dir, DocumentsContract.getDocumentId(target)).delete() }
            else -> null
        }
    }
    override fun getType(uri: Uri) = "application/octet-stream"
    /**
     * Writes through insert, update and delete are not handled; they report nothing inserted and
     * no rows changed.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** Answers the picker this activity started last as the system picker does: its activity result. */
internal fun MobileHomeActivity.answerPicker(action: String, choose: (Intent) -> Uri?) {
    // Set from inside the polling lambda below, so the intent that was found outlives the wait.
    var started: Intent? = null
    // Polls until the activity has started an activity for a result. Reading
    // nextStartedActivityForResult consumes it, so each call answers exactly one picker.
    TestHost.until { shadowOf(this).nextStartedActivityForResult?.intent?.also { started = it } != null }
    assertEquals(action, started!!.action)
    // A null from choose means the user backed out; it is answered with RESULT_CANCELED and an
    // intent that has no data.
    val uri = choose(started!!)
    // Delivers the result to the activity against the intent that started the picker, as the
    // system does when a picker closes.
    shadowOf(this).receiveResult(started, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
}

/** TestHost.post for actions that open a picker: [answer] runs while the reply waits. */
internal fun postAnswering(activity: MobileHomeActivity, action: String, body: JSONObject, answer: () -> Unit): JSONObject {
    val web = checkNotNull(activity.screen)
    // Takes a number from a counter that every call in the process shares, so that this reply can
    // be told apart from the replies to earlier posts.
    val n = ++answered
    (shadowOf(web).getJavascriptInterface("HomePhone") as PhoneJsBridge).post(n, action, body.toString())
    // The answer runs after the post but before the wait, because the reply comes only once the
    // picker it opened has been answered.
    answer()
    var reply: String? = null
    // Waits for the JavaScript that the bridge evaluates for this number's reply.
    TestHost.until { shadowOf(web).lastEvaluatedJavascript?.takeIf { it.startsWith("window.homePhoneReply?.($n,") }?.also { reply = it } != null }
    // The text after the first comma, minus the closing parenthesis, is a JSON string literal.
    // JSONTokener unquotes it, and the result is parsed again. For example, with n = 100001,
    // window.homePhoneReply?.(100001,"{\"data\":true}") gives {"data":true}.
    return JSONObject(org.json.JSONTokener(reply!!.substringAfter(",").removeSuffix(")")).nextValue() as String)
}
private var answered = 100_000

@RunWith(RobolectricTestRunner::class)
class MedicalRecoveryTest {
    /**
     * Goes from the entrance's recovery button through a picker answered with file, and returns
     * the activity once the entrance confirms that a copy is chosen.
     */
    private fun recoveryForm(file: Uri): MobileHomeActivity {
        // The session is locked before the launch, which is the state these tests start the
        // entrance in.
        PhoneSession.lock()
        val controller = TestHost.launch()
        val home = controller.get()
        TestHost.until { "Восстановить из медицинской копии" in TestHost.texts(home.root) }
        TestHost.button(home.root, "Восстановить из медицинской копии").performClick()
        TestHost.button(home.root, "Выбрать медицинскую копию").performClick()
        // The system picker covers the entrance while the user chooses.
        controller.pause().stop()
        home.answerPicker(Intent.ACTION_OPEN_DOCUMENT) { file }
        // Resumes only after the result has been delivered, in the same order as when the system
        // picker closes.
        controller.start().resume()
        TestHost.until { "Медицинская копия выбрана" in TestHost.texts(home.root) }
        return home
    }

    /**
     * The fields are filled in order: backup secret, name, new password and repeat. single()
     * requires exactly one checkbox on the form, and it has to be checked before the form is
     * submitted.
     */
    private fun submit(home: MobileHomeActivity, secret: String) {
        val (backup, name, password, repeat) = TestHost.fields(home.root)
        backup.setText(secret); name.setText("Аня"); password.setText("new password 1"); repeat.setText("new password 1")
        TestHost.views(home.root).filterIsInstance<CheckBox>().single().isChecked = true
        TestHost.button(home.root, "Проверить и восстановить").performClick()
    }

    @Test
    fun entranceRestoresTheCopyAndOpensTheProfile() {
        // Each test installs a new provider holding a freshly built copy.
        val home = recoveryForm(TestDocuments.install().put("Medical.homebackup", TestBackup.bytes()))
        // Submits the recovery key rather than the password, since both secrets wrap the same data
        // key.
        submit(home, TestBackup.RECOVERY_KEY)
        // Waits for the screen that follows a successful restore and continues past it to the
        // page.
        TestHost.until { "Быстрый вход" in TestHost.texts(home.root) }
        TestHost.button(home.root, "Продолжить").performClick()
        // A non-null screen means the page's web view exists and can take posts.
        TestHost.until { home.screen != null }
        // Asks the page's medicalOwner action whether the restored owner's store is present.
        val owner = TestHost.post(home, "medicalOwner").getJSONObject("data")
        assertEquals(TestBackup.OWNER, owner.getString("owner"))
        assertTrue(owner.getBoolean("present"))
    }

    @Test
    fun entranceRefusesAWrongKey() {
        val home = recoveryForm(TestDocuments.install().put("Medical.homebackup", TestBackup.bytes()))
        submit(home, "not the key")
        // A refusal appears as a dialog; the test only checks the start of its message.
        TestHost.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(TestHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("Не удалось проверить или восстановить копию.") })
        // A refused restore leaves no account behind.
        assertFalse(BetaAccount.exists(home))
    }

    @Test
    fun restoreRefusesWrongSecretDamagedCopyAndANonEmptyPhone() {
        // Returns what the block threw; the !! fails the test if the block did not throw.
        fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()!!
        // Lists the databases whose names start with "medical", which are the stores a restore
        // publishes.
        fun stores() = TestHost.app.databaseList().filter { it.startsWith("medical") }
        fun nothingLeft() { assertEquals(listOf<String>(), stores()); assertFalse(BetaAccount.exists(TestHost.app)) }
        // The order matters: every refusal runs on an empty phone, and only then does one restore
        // succeed.
        val wrong = refusal { TestBackup.restore(secret = "not the password") }
        assertTrue(wrong is GeneralSecurityException)
        assertEquals("Неверный пароль копии или ключ восстановления", wrong.message)
        nothingLeft()
        // This copy's digest does not match its parts.
        assertEquals("Файл копии повреждён", refusal { TestBackup.restore(TestBackup.bytes(wrongSha = true)) }.message)
        nothingLeft()
        // This copy is missing its end frame.
        assertEquals("Копия обрезана", refusal { TestBackup.restore(TestBackup.bytes(end = false)) }.message)
        nothingLeft()
        // A new profile password this short is refused before anything is stored.
        assertTrue(refusal { TestBackup.restore(password = "short") } is IllegalArgumentException)
        nothingLeft()
        // The successful restore publishes exactly one store, named from SyncState.profileHash of
        // the owner.
        TestBackup.restore()
        val published = listOf("medical-${SyncState.profileHash(TestBackup.OWNER)}.db")
        assertEquals(published, stores())
        // Once a profile exists, a second restore is refused and the published store stays as it
        // was.
        assertEquals("Восстановление доступно только на пустом устройстве", refusal { TestBackup.restore() }.message)
        assertEquals(published, stores())
    }
}
