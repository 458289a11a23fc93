/*
 * Exposes the JavaScript entry points that the page calls. Every call first passes the ticket, the
 * mode and the profile to openValid. If that check fails, the call returns a neutral default or does
 * nothing. Display data and language are answered directly, while posted actions are launched on
 * the activity's lifecycle scope and handled by MobileHomePost.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class PhoneJsBridge(
    private val display: JSONObject,
    private val ticket: Int,
    private val activity: MobileHomeActivity,
    private val offline: Boolean,
    private val profile: String?,
    private val identity: JSONObject?,
    private val web: WebView,
    private val data: PhonePageData?
) {

    @JavascriptInterface
    fun presentation(): String = if (MobileHomeActivity.openValid(ticket, activity, offline, profile)) {
        display.toString()
    } else {
        "{}"
    }

    @JavascriptInterface
    fun language(): String = if (MobileHomeActivity.openValid(ticket, activity, offline, profile)) {
        EntryLanguage.current(activity)
    } else {
        "ru"
    }

    @JavascriptInterface
    fun chooseLanguage(value: String) {
        // Only online pages may change the language, and only to ru or en; the value is stored
        // under a key built from the profile and as the shared entry language.
        if (!offline && MobileHomeActivity.openValid(ticket, activity, offline, profile) && value in setOf("ru", "en")) {
            activity.getSharedPreferences("phone_display", Context.MODE_PRIVATE).edit().putString("lang-$profile", value).putString("entry-lang", value).apply()
        }
    }

    @JavascriptInterface
    fun post(n: Int, action: String, raw: String) {
        // Negative request numbers and bodies longer than two million characters are ignored
        // without any reply.
        if (n >= 0 && raw.length <= 2_000_000 && MobileHomeActivity.openValid(ticket, activity, offline, profile)) {
            activity.lifecycleScope.launch {
                MobileHomePost(offline, action, raw, activity, identity, profile, web, n, ticket, data).execute()
            }
        }
    }
}
