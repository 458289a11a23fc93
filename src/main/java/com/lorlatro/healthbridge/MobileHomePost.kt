/*
 * Handles one request that the home page's web view posts to the app. The constructor captures the
 * action name, its raw JSON payload and the session context. execute sends the action to an
 * activity feature, a transfer or export helper, or a network fetch. Every outcome becomes a reply
 * object holding either a data key or an error key. The reply is serialized on the IO dispatcher
 * and handed back through JavaScript callbacks keyed by n, in parts when it is long. openValid is
 * checked again after the work and before each part, so a request whose context has become invalid
 * stops without replying.
 */
package com.lorlatro.healthbridge

import com.lorlatro.healthbridge.MobileHomeActivity.Companion.openValid
import android.content.Intent
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal class MobileHomePost(private val offline: Boolean, private val action: String, private val raw: String, private val activity: MobileHomeActivity, private val identity: JSONObject?, private val profile: String?, private val web: WebView, private val n: Int, private val ticket: Int, private val data: PhonePageData?){
    suspend fun execute() {
        val reply = JSONObject()
        try {
            check(openValid(ticket, activity, offline, profile))
            // In offline mode only the four genetics export actions get through. Any other action
            // throws here and ends in the error reply.
            check(!offline || action in setOf("geneticsExportBegin", "geneticsExportChunk", "geneticsExportFinish", "geneticsExportAbort"))
            val message = JSONObject(raw)
            when (action) {
                "open" -> {
                    if (!openValid(ticket, activity, offline, profile)) return
                    when (text(message, "page")) {
                        "lock" -> { activity.unlockRequested = true; PhoneSession.lock(); activity.show(); return }
                        "account" -> { PhoneSession.lock(); activity.show(); return }
                        "security" -> { PhoneSession.lock(); activity.destroyPage(); activity.active = null; activity.gate(securityBlocked = true); return }
                        "settings" -> { activity.settings("settings"); reply.put("data", true) }
                        "health" -> { activity.startActivity(Intent(activity, MainActivity::class.java).putExtra("native_tools", true).putExtra("route", "Здоровье")); reply.put("data", true) }
                        "archive" -> { activity.startActivity(Intent(activity, LocalPersonalActivity::class.java).putExtra("profile", profile)); reply.put("data", true) }
                        "transfer" -> { PhoneTransfer.start(activity.applicationContext, checkNotNull(profile)); reply.put("data", true) }
                        else -> error("unknown screen")
                    }
                }
                "transferStatus" -> {
                    val transfer = PhoneTransfer.state.value
                    // Progress is reported only when the running transfer belongs to this profile.
                    // Otherwise the page gets an empty object, so one profile never sees another's
                    // transfer.
                    reply.put("data", if (transfer.profile == profile) JSONObject().put("stage", transfer.stage).put("rows", transfer.rows).put("total", transfer.total).put("photos", transfer.photos) else JSONObject())
                }
                "medicationReminderPermission" -> reply.put("data", activity.prepareMedicationReminders())
                "habitReminderPermission" -> reply.put("data", activity.prepareMedicationReminders(true))
                "betaPrivacy" -> { check(!offline); reply.put("data", BetaConsents.information(activity)) }
                "betaConsent" -> { check(!offline); reply.put("data", BetaConsents.ensure(activity, message.getString("kind"))) }
                "geneticsExportBegin" -> reply.put("data", activity.geneticsDocuments.begin(message.optString("name")) { openValid(ticket, activity, offline, profile) })
                "geneticsExportChunk" -> reply.put("data", activity.geneticsDocuments.chunk(message))
                "geneticsExportFinish" -> reply.put("data", activity.geneticsDocuments.finish(message))
                "geneticsExportAbort" -> reply.put("data", activity.geneticsDocuments.abort(message))
                "medicalSyncOpen", "medicalSyncWrite", "medicalSyncEnd", "medicalSyncRead", "medicalSyncPublish", "medicalSyncChoose" -> {
                    // Medical sync needs online mode, an identity whose role is adult, and that
                    // identity's "id" matching the message's "owner". A null identity fails the
                    // check because the safe call yields null.
                    check(!offline && identity?.optString("role") == "adult" && identity.optString("id") == message.optString("owner"))
                    // The lambda lets the sync helper re-check validity itself while it runs.
                    reply.put("data", activity.medicalSyncFolder.handle(action, message) { openValid(ticket, activity, offline, profile) })
                }
                else -> {
                    // Any other action is fetched on activity.networkIo when listed in
                    // networkActions, and on activity.io otherwise.
                    val result = withContext(if (action in activity.networkActions) activity.networkIo else activity.io) { PhonePostTask(data, action, message).execute() }
                    reply.put("data", result)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it reaches the caller instead of becoming an error
            // reply. Other exceptions, including failed checks and malformed JSON, become one
            // fixed error message.
            throw e
        } catch (e: Exception) { reply.put("error", "Действие недоступно в текущем профиле") }
        if (!openValid(ticket, activity, offline, profile)) return
        val serialized = withContext(activity.io) { ResponseJson(reply).execute() }
        // Long replies go to the page in parts, each waiting for the page's acknowledgement.
        var offset = 0
        while (openValid(ticket, activity, offline, profile) && offset < serialized.length) {
            // Online parts hold at most 32,768 characters, while offline the whole reply goes as
            // one part. For example, a 70,000-character reply ends its parts at 32,768, 65,536 and
            // 70,000.
            var end = if (offline) serialized.length else minOf(offset + 32_768, serialized.length)
            // Stepping back one character keeps a surrogate pair inside a single part, so no part
            // ends with half a character.
            if (end < serialized.length && Character.isHighSurrogate(serialized[end - 1])) --end
            val part = serialized.substring(offset, end)
            // quote produces a JavaScript string literal. U+2028 and U+2029 are escaped because
            // older JavaScript engines treat them as line breaks inside string literals.
            val message = JSONObject.quote(part).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
            // A reply that fits in one part goes through homePhoneReply without waiting for an
            // acknowledgement.
            if (offset == 0 && end == serialized.length) web.evaluateJavascript("window.homePhoneReply?.($n,$message)", null)
            else {
                val response = CompletableDeferred<Unit>()
                // The third argument tells the page whether this part is the last one. The
                // evaluation callback serves as the page's acknowledgement.
                web.evaluateJavascript("window.homePhoneReplyPart?.($n,$message,${end == serialized.length})") { response.complete(Unit) }
                // If no acknowledgement arrives within 30 seconds, sending stops. While still
                // valid, the page receives a timeout error under the same n.
                if (withTimeoutOrNull(30_000) { response.await() } == null) {
                    if (openValid(ticket, activity, offline, profile)) web.evaluateJavascript("window.homePhoneReply?.($n,'{\"error\":\"Время ожидания истекло\"}')", null)
                    return
                }
            }
            offset = end
        }
    }
}
