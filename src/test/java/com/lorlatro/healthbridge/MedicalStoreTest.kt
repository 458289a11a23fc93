/*
 * The page's medical actions (medicalOwner, medicalGet, medicalArchivePage, medicalProfile,
 * medicalPut, medicalCommit, medicalPrune, medicalRelease) over the store a recovery published,
 * posted through the HomePhone bridge; and their refusals.
 */
package com.lorlatro.healthbridge

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MedicalStoreTest {
    /**
     * Every refused medical action returns this same text under "error".
     */
    private val refused = "Действие недоступно в текущем профиле"

    /**
     * Each test starts from the default copy restored onto an empty app and then opens the home
     * screen.
     */
    private fun recovered(): MobileHomeActivity = TestBackup.restore().let { TestHost.home() }

    /**
     * Fails with the action's name and the whole reply when the reply carries "error". Otherwise
     * it returns "data", which can be an object, an array, a string, a number, true or
     * JSONObject.NULL.
     */
    private fun MobileHomeActivity.data(action: String, body: JSONObject = JSONObject()): Any =
        TestHost.post(this, action, body).let { check(!it.has("error")) { "$action: $it" }; it.get("data") }

    /**
     * optString gives an empty string when the reply has no error.
     */
    private fun MobileHomeActivity.error(action: String, body: JSONObject) = TestHost.post(this, action, body).optString("error")

    private fun id(id: String) = JSONObject().put("id", id)
    private fun page(table: String, page: Int) = JSONObject().put("table", table).put("page", page)
    /**
     * Builds a medicalPut body: the id is "key:partNumber" and "text" holds the part's bytes in
     * Base64.
     */
    private fun part(id: String, bytes: ByteArray) = id(id).put("text", Base64.getEncoder().encodeToString(bytes))

    private fun ids(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getString("id") }

    @Test
    fun pageReadsAndWritesTheRecoveredStore() {
        val home = recovered()
        val owner = home.data("medicalOwner") as JSONObject
        assertEquals(TestBackup.OWNER, owner.getString("owner"))
        // The head's rev matches the rev that medicalOwner reports.
        val head = home.data("medicalGet", id("head")) as JSONObject
        assertEquals(owner.getString("rev"), head.getString("rev"))
        // The document's file descriptor gives a key and a part count. Its parts are read as key:0
        // through key:(parts − 1) and joined in that order.
        val file = head.getJSONArray("documents").getJSONObject(0).getJSONObject("file")
        val document = (0 until file.getInt("parts")).flatMap {
            Base64.getDecoder().decode(home.data("medicalGet", id(file.getString("key") + ":$it")) as String).toList()
        }
        assertArrayEquals(TestBackup.document, document.toByteArray())
        val labs = home.data("medicalArchivePage", page("lab_results", 0)) as JSONObject
        assertEquals(listOf("lab-1", "lab-2"), ids(labs.getJSONArray("rows")))
        // The birth date comes from the restored date_of_birth measurement.
        assertEquals("1990-04-01", (home.data("medicalProfile") as JSONObject).getString("birth_date"))

        // A new archive page: its part is put, then the head that uses it is committed.
        val rows = JSONArray().put(id("entry-1").put("owner_id", TestBackup.OWNER)).toString().toByteArray()
        // medicalPut answers true once the part is stored.
        assertEquals(true, home.data("medicalPut", part("page-1:0", rows)))
        // This part is stored but no head will reference it, so it is left for prune.
        home.data("medicalPut", part("unused-1:0", byteArrayOf(1)))
        // The page descriptor has the same shape as the restored files: key, part count, byte size
        // and SHA-256 hex.
        val newPage = JSONObject().put("key", "page-1").put("parts", 1).put("size", rows.size).put("sha", TestBackup.sha(rows))
        head.getJSONObject("archive").put("medical_entries", JSONObject().put("rev", "r1").put("count", 1)
            .put("pages", JSONArray().put(JSONObject().put("file", newPage).put("count", 1))))
        // Committing on the current rev returns the new rev, and medicalOwner reports that rev
        // afterwards.
        val rev = home.data("medicalCommit", JSONObject().put("base", head.getString("rev")).put("head", head)) as String
        assertEquals(rev, (home.data("medicalOwner") as JSONObject).getString("rev"))
        val entries = home.data("medicalArchivePage", page("medical_entries", 0)) as JSONObject
        assertEquals(listOf("entry-1"), ids(entries.getJSONArray("rows")))
        // Prune removes the part the head does not use; release drops an abandoned write.
        assertEquals(1, home.data("medicalPrune"))
        // A removed part reads back as null.
        assertEquals(JSONObject.NULL, home.data("medicalGet", id("unused-1:0")))
        home.data("medicalPut", part("abandoned:0", byteArrayOf(2)))
        // Release answers with the number of open writes it dropped; here that is 1.
        assertEquals(1, home.data("medicalRelease"))
        assertEquals(JSONObject.NULL, home.data("medicalGet", id("abandoned:0")))
    }

    @Test
    fun medicalActionsRefuseWhatTheStoreDoesNotHold() {
        val home = recovered()
        val head = home.data("medicalGet", id("head")) as JSONObject
        val rev = head.getString("rev")
        // The head changes only through a commit on the current rev, with every file stored and
        // only the archive's datasets.
        assertEquals(refused, home.error("medicalPut", id("head").put("text", "{}")))
        // A commit whose base is not the current rev is refused.
        assertEquals(refused, home.error("medicalCommit", JSONObject().put("base", "stale").put("head", head)))
        // This head names a file with key absent whose part was never put.
        val missing = JSONObject(head.toString()).put("analysis", JSONObject().put("key", "absent").put("parts", 1))
        assertEquals(refused, home.error("medicalCommit", JSONObject().put("base", rev).put("head", missing)))
        // This adds a dataset under a name that is not among the archive's datasets, reusing the
        // lab_results entry as its content.
        val foreign = JSONObject(head.toString()).apply { getJSONObject("archive").put("passwords", getJSONObject("archive").getJSONObject("lab_results")) }
        assertEquals(refused, home.error("medicalCommit", JSONObject().put("base", rev).put("head", foreign)))
        // None of the refused calls moved the rev.
        assertEquals(rev, (home.data("medicalOwner") as JSONObject).getString("rev"))
        // Pages: only the archive's datasets, and only pages that exist; a dataset without pages reads empty.
        assertEquals(refused, home.error("medicalArchivePage", page("passwords", 0)))
        // lab_results has only page 0.
        assertEquals(refused, home.error("medicalArchivePage", page("lab_results", 1)))
        // A known dataset with no pages reads as 0 pages and a null rev instead of being refused.
        val none = home.data("medicalArchivePage", page("health_events", 0)) as JSONObject
        assertEquals(0, none.getInt("pages"))
        assertEquals(JSONObject.NULL, none.get("rev"))
        // No prune while a write is open.
        home.data("medicalPut", id("open:0").put("text", "AA=="))
        assertEquals(refused, home.error("medicalPrune", JSONObject()))
        assertEquals(1, home.data("medicalRelease"))
        assertEquals(0, home.data("medicalPrune"))
    }
}
