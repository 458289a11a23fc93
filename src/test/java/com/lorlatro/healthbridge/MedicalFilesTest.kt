/*
 * geneticsExport* save a copy through the create-document picker; medicalSync* keep copies
 * in a folder chosen with the folder picker; the page's file picker (FileChooserClient) hands
 * medical files on only after the medical notice.
 */
package com.lorlatro.healthbridge

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MedicalFilesTest {
    /**
     * Refusals are compared against this exact message text.
     */
    private val refused = "Действие недоступно в текущем профиле"
    /**
     * The prefix goes into the names of folder copies as HomeOS-prefix-id.homebackup, as the
     * refusal test builds them.
     */
    private val prefix = "0123456789abcdef0123456789abcdef"
    private val backup = TestBackup.bytes()
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * begin posts geneticsExportBegin and answers the create-document picker that the action
     * opens. The answer creates a document under the EXTRA_TITLE the app suggested, or returns
     * null to act as a cancelled pick.
     */
    private fun MobileHomeActivity.begin(docs: TestDocuments, name: String, saved: Boolean = true) =
        postAnswering(this, "geneticsExportBegin", JSONObject().put("name", name)) {
            answerPicker(Intent.ACTION_CREATE_DOCUMENT) { if (saved) docs.put(it.getStringExtra(Intent.EXTRA_TITLE)!!) else null }
        }

    /**
     * Chunks carry their sequence number and base64 data under the export token.
     */
    private fun MobileHomeActivity.chunk(token: String, sequence: Int, bytes: ByteArray) =
        TestHost.post(this, "geneticsExportChunk", JSONObject().put("token", token).put("sequence", sequence).put("data", b64(bytes)))

    /**
     * folder posts medicalSyncChoose and answers the folder picker with tree, so a null tree acts
     * as a cancel.
     */
    private fun MobileHomeActivity.folder(owner: String, tree: Uri?) =
        postAnswering(this, "medicalSyncChoose", JSONObject().put("owner", owner).put("prefix", prefix)) {
            answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE) { tree }
        }

    /**
     * owner reads the current beta owner id from the local store, the owner the sync actions
     * expect.
     */
    private fun MobileHomeActivity.owner() = LocalBetaStore.read(this).getString("mobile_beta_id")
    private val JSONObject.token get() = getJSONObject("data").getString("token")

    @Test
    fun exportIsSavedThroughTheCreateDocumentPicker() {
        val docs = TestDocuments.install()
        val home = TestHost.home()
        val token = home.begin(docs, "Home-OS-medical.homebackup").token
        // The backup is sent in two halves with sequences 0 and 1. The chunk reply echoes the
        // sequence and the running byte total, so the second reply's bytes equals the whole backup
        // size.
        val half = backup.size / 2
        assertEquals(0, home.chunk(token, 0, backup.copyOf(half)).getJSONObject("data").getInt("sequence"))
        assertEquals(backup.size, home.chunk(token, 1, backup.copyOfRange(half, backup.size)).getJSONObject("data").getInt("bytes"))
        assertEquals(true, TestHost.post(home, "geneticsExportFinish", JSONObject().put("token", token)).get("data"))
        // The saved document must be byte-identical to the backup.
        assertArrayEquals(backup, docs.dir.resolve("Home-OS-medical.homebackup").readBytes())
    }

    @Test
    fun exportRefusalsLeaveNoPartialDocument() {
        val docs = TestDocuments.install()
        val home = TestHost.home()
        // A cancelled picker gives a refusal and creates no document.
        assertEquals(refused, home.begin(docs, "Home-OS-medical.homebackup", saved = false).getString("error"))
        // A name outside the pattern gets the default title.
        val first = home.begin(docs, "my file.homebackup").token
        // The document really exists under the default title while the export is open.
        assertEquals(listOf("Home-OS-genetics.homebackup"), docs.names())
        // Another token is refused and the export stays open; a chunk out of order ends it.
        assertEquals(refused, home.chunk("other", 0, backup).getString("error"))
        // Sending sequence 1 first ends the export, so the document is deleted, as the empty names
        // on the next line show.
        assertEquals(refused, home.chunk(first, 1, backup).getString("error"))
        assertEquals(listOf<String>(), docs.names())
        val plain = home.begin(docs, "plain.homebackup").token
        // A chunk that is not a backup (it carries a text format header) is refused and its
        // document removed.
        assertEquals(refused, home.chunk(plain, 0, "{\"format\":\"text\"}\nhello".toByteArray()).getString("error"))
        assertEquals(listOf<String>(), docs.names())
        // Abort deletes the document.
        val aborted = home.begin(docs, "aborted.homebackup").token
        // A valid chunk goes in first, so the abort has written content to delete.
        home.chunk(aborted, 0, backup).getJSONObject("data")
        assertEquals(true, TestHost.post(home, "geneticsExportAbort", JSONObject().put("token", aborted)).get("data"))
        assertEquals(listOf<String>(), docs.names())
    }

    @Test
    fun syncFolderWritesPublishesAndReadsBack() {
        val docs = TestDocuments.install()
        val home = TestHost.home()
        val owner = home.owner()
        // Every sync call carries the current owner, so a call made under another owner would be
        // refused.
        fun sync(action: String, body: JSONObject) = TestHost.post(home, action, body.put("owner", owner)).get("data")
        val token = home.folder(owner, docs.tree).token
        // medicalSyncWrite returns an output token, which is used as an export token with
        // geneticsExportChunk to fill the new copy.
        val output = (sync("medicalSyncWrite", JSONObject().put("token", token)) as JSONObject).getString("token")
        sync("geneticsExportChunk", JSONObject().put("token", output).put("sequence", 0).put("data", b64(backup)))
        // Publishing returns the id under which the copy is later listed and opened.
        val id = sync("medicalSyncPublish", JSONObject().put("token", token).put("output", output)) as String
        assertEquals(true, sync("medicalSyncEnd", JSONObject().put("token", token)))

        // Choosing the same folder again opens a new session that lists the published id.
        val listed = home.folder(owner, docs.tree).getJSONObject("data")
        assertEquals(id, listed.getJSONArray("files").getString(0))
        val again = listed.getString("token")
        assertEquals(true, sync("medicalSyncOpen", JSONObject().put("token", again).put("id", id)))
        // medicalSyncRead returns base64 pieces until it answers JSON null, and the decoded pieces
        // are joined in order.
        val read = generateSequence { sync("medicalSyncRead", JSONObject().put("token", again)).takeIf { it != JSONObject.NULL } }
            .flatMap { Base64.getDecoder().decode(it as String).asSequence() }.toList().toByteArray()
        assertArrayEquals(backup, read)
    }

    @Test
    fun syncFolderRefusals() {
        val docs = TestDocuments.install()
        val home = TestHost.home()
        val owner = home.owner()
        fun sync(action: String, body: JSONObject) = TestHost.post(home, action, body.put("owner", owner))
        // A prefix holding a path is refused before any picker opens.
        assertEquals(refused, sync("medicalSyncChoose", JSONObject().put("prefix", "../x")).getString("error"))
        // An owner other than the current one is refused, and the next line checks that no picker
        // was started.
        assertEquals(refused, TestHost.post(home, "medicalSyncChoose", JSONObject().put("owner", TestBackup.OWNER).put("prefix", prefix)).getString("error"))
        assertNull(shadowOf(home).nextStartedActivityForResult)
        // Cancelling the folder picker is refused.
        assertEquals(refused, home.folder(owner, null).getString("error"))
        // A copy without its ".ready" marker is not listed and cannot be opened.
        val unready = UUID.randomUUID().toString().also { docs.put("HomeOS-$prefix-$it.homebackup", backup) }
        val session = home.folder(owner, docs.tree).getJSONObject("data")
        assertEquals(0, session.getJSONArray("files").length())
        val token = session.getString("token")
        assertEquals(refused, sync("medicalSyncOpen", JSONObject().put("token", token).put("id", unready)).getString("error"))
        // Publishing needs the write's own token; ending the session drops the unpublished write.
        sync("medicalSyncWrite", JSONObject().put("token", token)).getJSONObject("data")
        // The folder session token is not accepted as the write's output token.
        assertEquals(refused, sync("medicalSyncPublish", JSONObject().put("token", token).put("output", "other")).getString("error"))
        // The two documents are the unready copy and the pending, unpublished write.
        assertEquals(2, docs.names().size)
        assertEquals(true, sync("medicalSyncEnd", JSONObject().put("token", token)).get("data"))
        assertEquals(listOf("HomeOS-$prefix-$unready.homebackup"), docs.names())
    }

    /** What the page's callback received; called stays false until it is answered. */
    private class Pick { var called = false; var value: Array<Uri>? = null }

    /**
     * pick builds FileChooserParams with the given accept types and mode and calls the page's
     * WebChromeClient.onShowFileChooser directly, recording what the callback receives.
     * onShowFileChooser must return true, meaning the app took the request.
     */
    private fun MobileHomeActivity.pick(vararg accept: String, mode: Int = FileChooserParams.MODE_OPEN) = Pick().also { pick ->
        val web = checkNotNull(screen)
        val params = object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(shadowOf(web).webChromeClient!!.onShowFileChooser(web, { pick.called = true; pick.value = it }, params))
    }

    /**
     * notice waits for a showing dialog and returns its view, so buttons can be found by their
     * text.
     */
    private fun notice(): android.view.View {
        TestHost.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun pagePickerHandsMedicalFilesOnAfterTheMedicalNotice() {
        val docs = TestDocuments.install()
        val scan = docs.put("scan.pdf", "%PDF".toByteArray())
        val home = TestHost.home()
        val first = home.pick("application/pdf")
        home.answerPicker(Intent.ACTION_OPEN_DOCUMENT) { scan }
        // Accepting the notice lets the picked scan through to the page callback.
        TestHost.button(notice(), "Добавить документы").performClick()
        TestHost.until { first.called }
        assertArrayEquals(arrayOf(scan), first.value)
        // The notice is asked once: the next medical file is handed on at once.
        val dialog = ShadowDialog.getLatestDialog()
        val second = home.pick(".pdf")
        home.answerPicker(Intent.ACTION_OPEN_DOCUMENT) { scan }
        TestHost.until { second.called }
        assertArrayEquals(arrayOf(scan), second.value)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun pagePickerRefusals() {
        val docs = TestDocuments.install()
        val home = TestHost.home()
        // Other kinds of files, or several files at once, are answered with nothing and no picker.
        for (pick in listOf(home.pick(".exe"), home.pick(".pdf", mode = FileChooserParams.MODE_OPEN_MULTIPLE))) {
            // The callback is answered at once with null, and the check after the loop shows that
            // no picker activity was started.
            assertTrue(pick.called)
            assertNull(pick.value)
        }
        assertNull(shadowOf(home).nextStartedActivityForResult)
        // A chosen document whose name is not of the asked kind is not handed on.
        val renamed = home.pick(".pdf")
        home.answerPicker(Intent.ACTION_OPEN_DOCUMENT) { docs.put("scan.exe") }
        TestHost.until { renamed.called }
        assertNull(renamed.value)
        // Declining the medical notice hands nothing on and records nothing.
        val declined = home.pick(".pdf")
        home.answerPicker(Intent.ACTION_OPEN_DOCUMENT) { docs.put("scan.pdf") }
        // The decline button is pressed on the medical notice.
        TestHost.button(notice(), "Сейчас не добавлять").performClick()
        TestHost.until { declined.called }
        assertNull(declined.value)
        // Declining does not record the medical_local_notice consent, so the next medical pick
        // asks again.
        assertFalse(BetaConsents.accepted(home, "medical_local_notice"))
    }
}
