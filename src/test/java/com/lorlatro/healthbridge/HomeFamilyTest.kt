/*
 * The family actions through the HomePhone bridge (avatar, child consent dialog, children, family read and commit)
 * and its rules: consent per child, nickname and birth date, avatar codes, revision, task owners.
 */
package com.lorlatro.healthbridge

import com.lorlatro.healthbridge.Page.j
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeFamilyTest {
    /**
     * Sends a child consent request, ticks the dialog's boxes and taps "Продолжить"; the reply's
     * data must be true.
     */
    private fun consent(home: Home) =
        assertEquals(true, Page.ask(home, "betaConsent", j("kind" to "child"), "Продолжить", tick = true).get("data"))

    /**
     * owner_id is set to the parent, so tests only vary child_id and parent_id.
     */
    private fun task(id: String, child: String, parent: String) =
        j("id" to id, "child_id" to child, "parent_id" to parent, "owner_id" to parent, "title" to "Полить цветы")

    /**
     * Reads the current revision right before committing, so these commits are never stale unless
     * a test passes an older revision itself.
     */
    private fun commit(home: Home, child: JSONObject, vararg tasks: JSONObject) = TestHost.post(home, "betaFamilyCommit",
        j("child" to child, "tasks" to JSONArray(tasks.toList()), "revision" to Page.obj(home, "betaFamilyRead").getString("revision")))

    /**
     * A refusal is an error field equal to Page.REFUSED.
     */
    private fun no(reply: JSONObject) = assertEquals(Page.REFUSED, reply.optString("error"))

    @Test
    fun avatarChildAndFamily() {
        val home = TestHost.home()
        // The avatar catalog has eight items; choosing "fox" returns its label and becomes
        // selected_code.
        assertEquals(8, Page.obj(home, "betaCatalog").getJSONArray("items").length())
        assertEquals("Лиса", Page.obj(home, "betaAvatar", j("code" to "fox")).getString("label"))
        assertEquals("fox", Page.obj(home, "betaCatalog").getString("selected_code"))
        consent(home)
        // The nickname is trimmed: " Лёва " is listed as "Лёва".
        val id = Page.obj(home, "betaCreateChild", j("nickname" to " Лёва ", "date_of_birth" to "2019-05-01",
            "avatar_code" to "cat", "medications" to true)).getString("child_id")
        assertEquals("Лёва", Page.obj(home, "betaChildren").getJSONArray("items").getJSONObject(0).getString("display_name"))
        val child = Page.obj(home, "betaChild", j("id" to id))
        assertEquals("cat true", "${child.getJSONObject("profile").getJSONObject("avatar")["code"]} ${child.getJSONObject("permissions")["medications"]}")
        // One commit both renames the child and adds a task owned by the signed-in user.
        assertEquals(true, commit(home, child.put("display_name", "Лев"), task("t1", id, Page.user(home))).get("data"))
        val family = Page.obj(home, "betaFamilyRead")
        assertEquals("Лев", family.getJSONObject("children").getJSONObject(id).getString("display_name"))
        assertEquals("Полить цветы", family.getJSONArray("tasks").getJSONObject(0).getString("title"))
    }

    @Test
    fun childNeedsConsentEachTime() {
        val home = TestHost.home()
        fun create(body: JSONObject = j("nickname" to "Лёва")) = TestHost.post(home, "betaCreateChild", body)
        // Without consent, creating a child is refused.
        no(create())
        // The dialog keeps "Продолжить" off until the parent box is ticked; declining records nothing.
        val k = Page.send(home, "betaConsent", j("kind" to "child"))
        TestHost.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The continue button starts disabled until the parent box is ticked.
        assertFalse(TestHost.button(ShadowDialog.getLatestDialog().window!!.decorView, "Продолжить").isEnabled)
        Page.answer("Сейчас не добавлять")
        assertEquals(false, Page.reply(home, k).get("data"))
        no(create())
        consent(home)
        // A blank nickname and a future birth date are refused even with consent, and the consent
        // survives them: the next valid create succeeds.
        no(create(j("nickname" to "   ")))
        no(create(j("nickname" to "Лёва", "date_of_birth" to "${LocalDate.now().plusDays(1)}")))
        assertTrue(create().getJSONObject("data").has("child_id"))
        no(create()) // the consent was used up
        // An avatar code outside the catalog is refused.
        no(TestHost.post(home, "betaAvatar", j("code" to "dragon")))
    }

    @Test
    fun familyCommitRules() {
        val home = TestHost.home()
        val parent = Page.user(home)
        consent(home)
        // Each child needs its own consent before it can be created.
        val a = Page.obj(home, "betaCreateChild", j("nickname" to "Аля")).getString("child_id")
        consent(home)
        val b = Page.obj(home, "betaCreateChild", j("nickname" to "Боря")).getString("child_id")
        val childA = Page.obj(home, "betaChild", j("id" to a))
        assertEquals(true, commit(home, childA, task("t1", a, parent)).get("data"))
        // The revision after the first commit; the second commit changes it, so this one is then
        // refused.
        val stale = Page.obj(home, "betaFamilyRead").getString("revision")
        assertEquals(true, commit(home, childA.put("display_name", "Алла")).get("data"))
        assertTrue(Page.refused(home, "betaFamilyCommit", j("child" to childA, "tasks" to JSONArray(), "revision" to stale)))
        // Refused in turn: a task whose parent is someone else, a task for child b in a's commit,
        // reuse of a's task id t1 for b, and an unknown child.
        no(commit(home, childA, task("t2", a, "someone-else")))
        no(commit(home, childA, task("t3", b, parent)))
        no(commit(home, Page.obj(home, "betaChild", j("id" to b)), task("t1", b, parent))) // t1 is a's
        no(commit(home, j("child_id" to "x"), task("t4", "x", parent)))
        val tasks = Page.obj(home, "betaFamilyRead").getJSONArray("tasks")
        // Only t1 exists after all of that: no refused commit added a task.
        assertEquals(listOf("t1"), (0 until tasks.length()).map { tasks.getJSONObject(it).getString("id") })
    }
}
