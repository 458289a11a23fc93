/*
 * Shows local consent notices in a full-screen dialog and records the user's acknowledgements in
 * LocalBetaStore under "local_notices". Notice texts come from a bundled JSON asset and are looked
 * up by "document_code". ensure works out which notices still need showing, present suspends until
 * the user answers, and an acknowledgement is written only after a positive answer while the
 * session is "beta". Every prompt runs under one mutex, so a second request waits until the first
 * dialog resolves.
 */
package com.lorlatro.healthbridge

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object BetaConsents {
    /**
     * accepted compares a stored notice's "version" with this value, so changing it makes earlier
     * acknowledgements count as missing.
     */
    const val VERSION = "1.1-local-notice"
    // Keeps consent prompts from overlapping.
    private val promptLock = Mutex()

    /**
     * Reads and parses the whole asset on every call; nothing is cached.
     */
    fun documents(context: Context): JSONArray =
        JSONArray(context.assets.open("entry/consents.json").bufferedReader().use { it.readText() })

    fun document(context: Context, code: String): JSONObject {
        // first throws NoSuchElementException when no entry has the code, so a missing notice
        // aborts the caller.
        return documents(context).run { (0 until length()).map { getJSONObject(it) } }.first { it.getString("document_code") == code }
    }

    fun accepted(context: Context, code: String): Boolean {
        val notices = LocalBetaStore.read(context).optJSONObject("local_notices")
        // Any missing level (section, code or version) gives false.
        return notices?.optJSONObject(code)?.optString("version") == VERSION
    }

    /**
     * Mutates state in place and creates the section if it is absent. Each notice is a copy of the
     * asset entry, so its stored "version" is whatever the asset carries. Duplicate codes
     * overwrite, last one wins.
     */
    fun record(state: JSONObject, docs: List<JSONObject>) {
        val notices = state.optJSONObject("local_notices") ?: JSONObject().also { state.put("local_notices", it) }
        docs.forEach {
            notices.put(it.getString("document_code"), JSONObject(it.toString())
                .put("acknowledged_at", Instant.now().toString()).put("acknowledged", true))
        }
    }

    suspend fun ensure(activity: MobileHomeActivity, kind: String): Boolean {
        promptLock.withLock {
            // Other kinds throw IllegalStateException; withLock still releases the mutex.
            check(kind in setOf("medical", "child"))
            val required = listOf(if (kind == "medical") "medical_local_notice" else "child_local_notice")
            // The child notice is shown every time; others only until acknowledged.
            val missing = if (kind == "child") required else required.filterNot { accepted(activity, it) }
            // This return leaves ensure from inside the inline lock block, which releases the
            // mutex.
            if (missing.isEmpty()) return true
            val docs = missing.map { document(activity, it) }
            if (!present(activity, docs, kind)) return false
            // Agreement counts only if the session is still "beta" once the dialog closes;
            // otherwise nothing is recorded.
            if (PhoneSession.current(activity) != "beta") return false
            LocalBetaStore.edit(activity) {
                record(it, docs)
                if (kind == "child") it.put("pending_child_confirmation", Instant.now().toString())
            }
            return true
        }
    }

    /**
     * The "privacy" kind has no decline button and nothing is recorded; the back key still yields
     * false.
     */
    suspend fun information(activity: MobileHomeActivity): Boolean = promptLock.withLock {
        present(activity, listOf(document(activity, "local_profile_notice")), "privacy")
    }

    /**
     * Resumes true only from the action button and false on cancel; the isActive guards stop a
     * second resume.
     */
    private suspend fun present(activity: MobileHomeActivity, docs: List<JSONObject>, kind: String): Boolean =
        suspendCancellableCoroutine { continuation ->
        val dialog = Dialog(activity)
        // The style falls back to "classic".
        val style = activity.getSharedPreferences("phone_display", Context.MODE_PRIVATE).getString("last_style", "classic")
        val screen = BetaEntryLayout(activity, style)
        screen.cover(false, true)
        val content = screen.panel
        // Converts dp to pixels, e.g. at density 2.0, dp(16) gives 32.
        fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
        fun text(value: String, size: Int, bold: Boolean = false) = TextView(activity).apply {
            text = value; textSize = size.toFloat(); setTextColor(if (bold) screen.ink.accent else screen.ink.text)
            setPadding(0, dp(8), 0, dp(12)); if (bold) typeface = Typeface.create("serif", Typeface.NORMAL)
        }.also(content::addView)

        when (kind) {
            "medical" -> text("Ваш медицинский архив", 30, true)
            "child" -> text("Профиль ребёнка", 30, true)
            else -> text("Ваши данные", 30, true)
        }
        text("Личное пространство на вашем устройстве", 16)
        docs.forEach {
            text(it.getString("title"), 21, true)
            text(it.getString("content_markdown"), 16)
        }
        val childConfirmation = if (kind == "child") CheckBox(activity).apply {
            text = "Я родитель или законный представитель ребёнка"
            setTextColor(screen.ink.text); buttonTintList = ColorStateList.valueOf(screen.ink.accent); minHeight = dp(48)
            content.addView(this)
        } else null

        val action = Button(activity).apply {
            text = when (kind) {
                "medical" -> "Добавить документы"
                "child" -> "Продолжить"
                else -> "Готово"
            }
            isAllCaps = false; minHeight = dp(52); setTextColor(screen.ink.onAccent)
            backgroundTintList = ColorStateList.valueOf(screen.ink.accent)
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(screen.ink.accent) }
            // For "child", the button stays disabled and dimmed to 0.45 until the checkbox is
            // ticked.
            isEnabled = childConfirmation == null; alpha = if (isEnabled) 1f else 0.45f
            setOnClickListener {
                if (continuation.isActive) continuation.resume(true)
                // dismiss does not fire the cancel listener, so only true is delivered here.
                dialog.dismiss()
            }
        }
        content.addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        childConfirmation?.setOnCheckedChangeListener { _, checked ->
            action.isEnabled = checked; action.alpha = if (checked) 1f else 0.45f
        }
        if (kind != "privacy") Button(activity).apply {
            text = "Сейчас не добавлять"; isAllCaps = false; setTextColor(screen.ink.text)
            backgroundTintList = ColorStateList.valueOf(screen.ink.paper)
            // cancel routes through the cancel listener below, resuming false.
            setOnClickListener { dialog.cancel() }
        }.also { content.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        dialog.setContentView(screen)
        dialog.setOnCancelListener {
            if (continuation.isActive) continuation.resume(false)
        }
        // Cancellation can arrive on any thread, so the dismissal is posted to the UI thread.
        continuation.invokeOnCancellation { activity.runOnUiThread { dialog.dismiss() } }
        // Setting the layout after show makes the window fill the screen.
        dialog.show(); dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
