/*
 * What the tests share: the phone's part (the keystore stand-in), the start through the launcher,
 * a profile opened the way the entrance opens it, and the HomePhone bridge called the way the page
 * calls it, with the reply read back from what MobileHomePost hands to window.homePhoneReply.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lorlatro.healthbridge.stubs.AndroidKeyStoreStub
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

internal object TestHost {
    val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds; background work runs meanwhile. */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Starts the launcher activity and follows its hand-off to MobileHomeActivity. */
    fun launch(): ActivityController<MobileHomeActivity> {
        AndroidKeyStoreStub.install()
        val launcher = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<Activity>
        val first = Robolectric.buildActivity(type, launcher).setup().get()
        val next = checkNotNull(shadowOf(first).nextStartedActivity)
        return Robolectric.buildActivity(MobileHomeActivity::class.java, next).setup()
    }

    /** A registered beta profile, signed in as the entrance does, on an opened home page. */
    fun home(password: String = "correct horse"): MobileHomeActivity {
        AndroidKeyStoreStub.install()
        if (!BetaAccount.exists(app)) BetaAccount.register(app, "Аня", password.toCharArray(), true)
        PhoneSession.openVerifiedBeta()
        val activity = Robolectric.buildActivity(MobileHomeActivity::class.java).setup().get()
        until { activity.screen != null }
        return activity
    }

    /** Posts [action] through the page's bridge and returns the reply the page receives. */
    fun post(activity: MobileHomeActivity, action: String, body: JSONObject = JSONObject()): JSONObject {
        val web = checkNotNull(activity.screen)
        val bridge = shadowOf(web).getJavascriptInterface("HomePhone") as PhoneJsBridge
        val n = ++requests
        val prefix = "window.homePhoneReply?.($n,"
        bridge.post(n, action, body.toString())
        var reply: String? = null
        until { shadowOf(web).lastEvaluatedJavascript?.takeIf { it.startsWith(prefix) }?.also { reply = it } != null }
        val quoted = reply!!.removePrefix(prefix).removeSuffix(")")
        return JSONObject(org.json.JSONTokener(quoted).nextValue() as String)
    }
    private var requests = 0

    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun button(root: View, label: String): Button =
        views(root).filterIsInstance<Button>().first { it.text.toString() == label }

    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    fun fields(root: View): List<EditText> = views(root).filterIsInstance<EditText>()

    val Activity.root: View get() = window.decorView

}
