/*
 * Answers the page's file pickers. It derives the requested extensions from the accept types and
 * rejects anything outside the allowed set. Dictionary requests go straight to the document
 * chooser. Every other pick is returned only after the medical beta consent. Each rejection still
 * calls the callback with null, which WebView requires after onShowFileChooser returns true.
 */
package com.lorlatro.healthbridge

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class FileChooserClient(
    private val offline: Boolean,
    private val activity: MobileHomeActivity,
    private val ticket: Int,
    private val profile: String?,
    private val host: String
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        val requestedExtensions = GeneticsDocuments.extensionsFor(params.acceptTypes)
        // Offline pages may only ask for backups, while online pages get genetics and medical
        // types; an exact dictionary set is also admitted by the check below.
        val allowed = if (offline) setOf(".homebackup") else GeneticsDocuments.geneticsExtensions + GeneticsDocuments.medicalExtensions
        val valid = MobileHomeActivity.openValid(ticket, activity, offline, profile) && activity.screen == webView
        // The request must come from the current, valid, local screen in single-open mode;
        // returning true with null consumes it as cancelled.
        return if (!valid || !MobileHomeActivity.openLocal(host, Uri.parse(webView.url.orEmpty())) || params.mode != FileChooserParams.MODE_OPEN || requestedExtensions.isEmpty() || !(allowed.containsAll(requestedExtensions) || (!offline && requestedExtensions == GeneticsDocuments.dictionaryExtensions))) {
            callback.onReceiveValue(null)
            true
        } else if (requestedExtensions != GeneticsDocuments.dictionaryExtensions) {
            // Validity is checked again after selection and after consent, since the screen or
            // session can change while the picker or dialog is open.
            activity.geneticsDocuments.choose(ValueCallback<Array<Uri>> { selected ->
                if (selected.isNullOrEmpty() || !MobileHomeActivity.openValid(ticket, activity, offline, profile) || activity.screen != webView) {
                    callback.onReceiveValue(null)
                } else {
                    // Medical files are only handed to the page after the beta consent is given
                    activity.lifecycleScope.launch {
                        val consented = BetaConsents.ensure(activity, "medical")
                        callback.onReceiveValue(selected.takeIf { consented && MobileHomeActivity.openValid(ticket, activity, offline, profile) && activity.screen == webView })
                    }
                }
            }, requestedExtensions) { MobileHomeActivity.openValid(ticket, activity, offline, profile) && activity.screen == webView }
        } else {
            // Dictionary sets skip the consent step, but the same validity check still guards the
            // chooser.
            activity.geneticsDocuments.choose(callback, requestedExtensions) { MobileHomeActivity.openValid(ticket, activity, offline, profile) && activity.screen == webView }
        }
    }
}
