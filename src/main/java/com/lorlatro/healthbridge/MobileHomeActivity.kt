/*
 * Hosts the app's local web interface in one WebView and keeps it behind either the device
 * credential or a beta entry screen. show() reads the current PhoneSession profile together with
 * active, opening and offlineGenetics, then either resumes the existing page, falls back to the
 * gate screen, or starts a fresh open. open() builds the WebView, serves bundled assets through
 * shouldInterceptRequest and attaches the HomePhone bridge. A generation counter, raised by
 * destroyPage() and on render-process loss, lets delayed callbacks detect through openValid that
 * their page is stale. Permission prompts become suspend calls by pairing activity-result
 * launchers with CompletableDeferred fields.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class MobileHomeActivity : AppCompatActivity() {
    /**
     * The only content view: the gate, the spinner, the WebView and the error panels are each
     * swapped in through removeAllViews and addView on it.
     */
    private lateinit var root: LinearLayout
    /**
     * The live page, or null. Callbacks compare it by identity with !== so that events from a view
     * that has since been replaced are ignored.
     */
    internal var screen: WebView? = null
    /**
     * The profile the current page was opened for, or null. show() compares it with
     * PhoneSession.current to choose between reusing and reopening.
     */
    internal var active: String? = null
    /**
     * Set by show() before the asynchronous open begins, so a second show() for the same profile
     * does not start another page while screen is still null. Cleared by destroyPage and on
     * render-process loss.
     */
    internal var opening = false
    /**
     * Each open captures this as expected. Any later destroyPage or renderer loss increments it,
     * so openValid starts failing for the older page.
     */
    internal var generation = 0
    /**
     * True only while the offline genetics page opened by openOfflineGenetics is showing. show()
     * and the back handler treat that page separately.
     */
    private var offlineGenetics = false
    /**
     * The profile waiting on the system credential screen. While it is non-null and no session
     * exists, show() leaves the placeholder screen in place.
     */
    private var unlockingProfile: String? = null
    /**
     * Set to true at the start of every unlockExisting call, including calls that then return
     * false.
     */
    internal var unlockRequested = false
    internal lateinit var geneticsDocuments: GeneticsDocuments
    internal lateinit var medicalSyncFolder: MedicalSyncFolder
    /**
     * Non-null while the gate screen is up. show() does not rebuild the gate over it, and back
     * presses go to it first.
     */
    private var betaEntrance: BetaEntrance? = null
    /**
     * The launcher callback completes this, and prepareMedicationReminders suspends on it. It is
     * null when no request is in flight.
     */
    private var medicationPermissionResult: CompletableDeferred<Boolean>? = null
    private var medicationAlarmResult: CompletableDeferred<Boolean>? = null
    /**
     * Activity-result launchers are registered as fields because the API requires registration
     * before the activity is started.
     */
    private val medicationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { allowed ->
        medicationPermissionResult?.complete(allowed)
    }
    private val medicationAlarmPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The settings result code is ignored and only the actual grant counts. Below Android 12
        // exact alarms need no grant, so true is reported.
        medicationAlarmResult?.complete(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
        )
    }
    private val unlockLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val profile = unlockingProfile
        unlockingProfile = null
        // The unlock is accepted only if the credential check succeeded and the session profile is
        // still the one the check was started for. A profile switched while the system dialog was
        // open leads to the gate.
        if (
            result.resultCode == Activity.RESULT_OK &&
            profile != null &&
            profile == SyncState.profile(this)
        ) {
            PhoneSession.unlock(this, profile)
            show()
        } else {
            // Cancelling, failing or a profile mismatch all return to the gate with a toast.
            gate("Локальные данные остались закрыты")
        }
    }
    // Limited pool for local work.
    internal val io = Dispatchers.IO.limitedParallelism(5)
    // Separate limited pool for network actions.
    internal val networkIo = Dispatchers.IO.limitedParallelism(3)
    internal val networkActions = setOf(
        "rpc", "weather", "familyWrite", "syncRecords", "syncTerritory",
        "refreshTable", "flushProgressAck"
    )

    // Asks for notification and exact-alarm access when the reminders need them.
    internal suspend fun prepareMedicationReminders(habit: Boolean = false): JSONObject {
        // Re-evaluated at each step because the grant can change after each prompt.
        fun allowed() =
            if (habit) HabitReminders.allowed(this) else MedicationReminders.allowed(this)
        // The notification runtime permission exists only from Android 13, so earlier versions
        // skip this prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !allowed()) {
            // Stored before launch so the callback can complete it. It is cleared after the await,
            // so a late callback finds null.
            val permissionResult = CompletableDeferred<Boolean>()
            medicationPermissionResult = permissionResult
            medicationPermission.launch("android.permission.POST_NOTIFICATIONS")
            permissionResult.await()
            medicationPermissionResult = null
        }
        // The exact-alarm settings screen is opened only after notifications are allowed, and only
        // on Android 12 and later.
        if (allowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
        ) {
            val alarmResult = CompletableDeferred<Boolean>()
            medicationAlarmResult = alarmResult
            medicationAlarmPermission.launch(
                Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:$packageName"))
            )
            alarmResult.await()
            medicationAlarmResult = null
        }
        // For example, on Android 12 with notifications allowed but exact alarms refused, the
        // result is allowed=true and exact=false.
        return JSONObject()
            .put("allowed", allowed())
            .put(
                "exact",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
            )
    }

    /**
     * Offers only .homebackup files and passes just the first chosen URI, or null, to callback.
     * The guard passed along is true only while valid() holds and no BetaAccount exists.
     */
    internal fun chooseBetaRecoveryFile(callback: (Uri?) -> Unit, valid: () -> Boolean) {
        geneticsDocuments.choose(
            { uris -> callback(uris?.firstOrNull()) },
            setOf(".homebackup")
        ) { valid() && !BetaAccount.exists(this) }
    }

    /**
     * Converts density-independent units to pixels, truncating. For example, 50 at density 2.75
     * gives 137.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Adds the button to the receiver layout, with a minimum height of 50 dp.
     */
    private fun LinearLayout.button(text: String, click: () -> Unit) {
        Button(this@MobileHomeActivity).apply {
            this.text = text
            isAllCaps = false
            minHeight = dp(50)
            setOnClickListener { click() }
        }.also { addView(it) }
    }

    internal fun settings(mode: String) {
        startActivity(Intent(this, HealthSettingsActivity::class.java).putExtra("mode", mode))
    }

    /**
     * Replaces everything in root with the beta entry layout in the last saved style, which
     * defaults to classic, and uses the layout's background colour for root.
     */
    internal fun gate(message: String = "", securityBlocked: Boolean = false, storageError: Boolean = false) {
        root.removeAllViews()
        val savedStyle = getSharedPreferences("phone_display", MODE_PRIVATE)
            .getString("last_style", "classic")
        val cover = BetaEntryLayout(this, savedStyle).also {
            root.setBackgroundColor(it.ink.bg)
            root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Once BetaEntrance reports success, the verified beta session is opened and show() runs
        // again, now finding a profile.
        betaEntrance = BetaEntrance(this, cover) {
            PhoneSession.openVerifiedBeta()
            show()
        }.also { entrance ->
            entrance.welcome(securityBlocked)
        }
        if (message.isNotBlank()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The key is the lowercased text after the last dot, so "home/app.MJS" becomes
     * text/javascript. A path without a dot is matched as a whole, so "home/README" falls to
     * application/octet-stream.
     */
    private fun mimeType(path: String) = when (path.substringAfterLast('.').lowercase()) {
        "html" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> ""
        "woff2" -> "font/woff2"
        "woff" -> "font/woff"
        "wasm" -> "application/wasm"
        else -> "application/octet-stream"
    }

    /**
     * Returns true only when the system credential screen was launched. It returns false when
     * there is no profile, when the device has no secure lock (after showing the gate), or when
     * the system gives no intent.
     */
    private fun unlockExisting(): Boolean {
        unlockRequested = true
        val profile = SyncState.profile(this) ?: return false
        val keyguard = getSystemService(KeyguardManager::class.java)
        if (keyguard == null || !keyguard.isDeviceSecure) {
            gate("Для открытия данных нужна защита телефона PIN-кодом или паролем.")
            return false
        }
        val systemUnlock = keyguard.createConfirmDeviceCredentialIntent(
            "Home OS",
            "Открыть личное пространство"
        ) ?: return false
        // A placeholder screen is shown while the system dialog covers the activity.
        root.removeAllViews()
        root.setBackgroundColor(Color.rgb(20, 45, 48))
        root.addView(TextView(this).apply {
            text = "Открываем Home OS…"
            setTextColor(Color.rgb(255, 239, 198))
            textSize = 18f
            setPadding(dp(24), dp(32), dp(24), dp(24))
        })
        // Set before launch so that a show() triggered by onResume during the dialog keeps this
        // screen instead of opening the gate.
        unlockingProfile = profile
        unlockLauncher.launch(systemUnlock)
        return true
    }

    internal fun show() {
        val profile = PhoneSession.current(this)
        // Without a session, an open offline genetics page is simply resumed. If screen is null,
        // the return is skipped and the no-profile branch below runs.
        if (profile == null && offlineGenetics) {
            screen?.apply {
                onResume()
                return
            }
        }
        if (profile == null) {
            // While an unlock or the gate is pending nothing changes. Otherwise any page is torn
            // down and the gate is shown.
            if (unlockingProfile != null || betaEntrance != null) return
            destroyPage()
            active = null
            gate()
            return
        }
        // Same profile with a page present or already opening: the page is resumed and notified
        // through a phone-resumed event instead of being reloaded.
        if (active == profile && (screen != null || opening)) {
            screen?.apply {
                onResume()
            }
            screen?.evaluateJavascript(
                "window.dispatchEvent(new Event('phone-resumed'))",
                null
            )
            return
        }
        destroyPage()
        active = profile
        opening = true
        // Captured after destroyPage has incremented the counter. For example, 4 becomes 5 and
        // expected is 5; a later destroyPage makes it 6, so this open's checks fail.
        val expected = generation
        root.removeAllViews()
        root.addView(ProgressBar(this))
        // The open continues in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { openWithTicket(expected, profile) }
    }

    /**
     * Every intercepted response carries the same Content-Security-Policy, nosniff and no-store
     * headers. A missing stream becomes an empty body.
     */
    private fun response(
        code: Int,
        mime: String = "text/plain",
        stream: InputStream? = null,
        diagnosticOcrWorker: Boolean = false
    ): WebResourceResponse {
        // wasm-unsafe-eval is added to script-src only for the OCR worker script.
        val script = if (diagnosticOcrWorker) " 'wasm-unsafe-eval'" else ""
        val csp = "default-src 'self'; script-src 'self'$script; style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; " +
            "frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'; worker-src 'self'"
        // UTF-8 is declared for text, JSON and JavaScript types; other types get no charset. Any
        // code other than 200 gets the reason phrase Forbidden.
        return WebResourceResponse(
            mime,
            if (mime.startsWith("text/") || mime.contains("json") ||
                mime.contains("javascript")
            ) "UTF-8" else null,
            code,
            if (code == 200) "" else "Forbidden",
            mapOf(
                "Content-Security-Policy" to csp,
                "X-Content-Type-Options" to "nosniff",
                "Cache-Control" to "no-store"
            ),
            stream ?: ByteArrayInputStream(ByteArray(0))
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PhoneSessionObserver.register(this)
        // Edge-to-edge layout: root pads itself by the system bar, cutout and keyboard insets, so
        // content stays clear of them and shrinks above the keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Created here, before any page can open, because destroyPage and the page callbacks use
        // both objects.
        geneticsDocuments = GeneticsDocuments(this)
        medicalSyncFolder = MedicalSyncFolder(this, geneticsDocuments)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(29, 26, 39))
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
                )
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        setContentView(root)
        // Back goes first to the beta entrance, then closes offline genetics to the gate, then
        // steps back through WebView history, then returns to #today, and only then finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val view = screen
                if (betaEntrance?.back() == true) return
                if (offlineGenetics) {
                    destroyPage()
                    active = null
                    gate()
                } else if (view?.canGoBack() == true) {
                    view.goBack()
                } else if (view != null && !(view.url ?: "").endsWith("#today")) {
                    view.evaluateJavascript("location.hash='today'", null)
                } else {
                    finish()
                }
            }
        })
        // Transfer state is collected for the lifetime of the activity.
        lifecycleScope.launch {
            PhoneTransfer.state.collect(ProgressCollector(this@MobileHomeActivity))
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground re-checks the session through show().
        show()
    }

    override fun onStop() {
        super.onStop()
        screen?.onPause()
        // The system document picker stops this activity; keep the
        // recovery-file selection alive while it is open.
        if (betaEntrance?.selectingRecoveryFile == true) return
        // When the gate is up, everything is torn down. destroyPage clears betaEntrance, so the
        // next show() rebuilds the gate from scratch.
        betaEntrance?.let {
            destroyPage()
            active = null
            root.removeAllViews()
        }
    }

    override fun onDestroy() {
        destroyPage()
        super.onDestroy()
    }

    internal fun destroyPage() {
        // The generation is bumped first so in-flight callbacks fail openValid before the view is
        // dismantled.
        generation += 1
        opening = false
        offlineGenetics = false
        betaEntrance?.close()
        betaEntrance = null
        // Guarded because these lateinit fields are assigned only in onCreate.
        if (::geneticsDocuments.isInitialized) geneticsDocuments.invalidate()
        if (::medicalSyncFolder.isInitialized) medicalSyncFolder.invalidate()
        screen?.let { oldView ->
            root.removeView(oldView)
            // The bridge is detached and loading is stopped before the view is destroyed.
            oldView.removeJavascriptInterface("HomePhone")
            oldView.stopLoading()
            oldView.destroy()
        }
        screen = null
    }

    /**
     * Adds a text line in the ink's text colour with 10 dp of bottom spacing.
     */
    private fun LinearLayout.gateLabel(text: String, size: Int, ink: Ink) {
        addView(TextView(this@MobileHomeActivity).apply {
            this.text = text; textSize = size.toFloat(); setTextColor(ink.text)
            setPadding(0, 0, 0, dp(10))
        })
    }

    /**
     * Adds a full-width button tinted with the ink's accent, with a 4 dp top margin.
     */
    private fun LinearLayout.gateAction(text: String, ink: Ink, action: () -> Unit) {
        addView(Button(this@MobileHomeActivity).apply {
            this.text = text; isAllCaps = false; minHeight = dp(48)
            setTextColor(ink.onAccent); backgroundTintList = ColorStateList.valueOf(ink.accent)
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
    }

    private fun openOfflineGenetics() {
        // With an active session, the normal page is shown instead of the offline one.
        PhoneSession.current(this)?.let {
            show()
            return
        }
        destroyPage()
        active = null
        offlineGenetics = true
        // The offline page needs no profile or identity, so both are passed as null.
        open(null, null, offline = true)
    }

    companion object {
        internal fun openLocal(host: String, uri: Uri) =
            uri.scheme == "https" && uri.host == host && uri.port == -1 && uri.userInfo == null

        /**
         * All four conditions must hold. A page opened for profile A fails once the session
         * switches to B, even before any destroyPage.
         */
        internal fun openValid(
            expected: Int,
            context: MobileHomeActivity,
            offline: Boolean,
            selected: String?
        ) = expected == context.generation &&
            context.offlineGenetics == offline &&
            context.active == selected &&
            PhoneSession.current(context) == selected
    }

    /**
     * On the first main-frame failure it loads the bundled HTML directly; on a second failure it
     * replaces the page with an error panel offering a retry.
     */
    private fun recoverMainDocument(
        context: MobileHomeActivity,
        served: Ref.BooleanRef,
        mainAsset: String,
        host: String,
        mainPath: String,
        mainUrl: String,
        offline: Boolean,
        expected: Int,
        selected: String?,
        view: WebView
    ) {
        // Posted so the WebView is not re-entered from inside its own callback.
        view.post {
            // Work for a stale or replaced view is dropped.
            if (!openValid(expected, context, offline, selected) || context.screen !== view) return@post
            if (!served.element) {
                served.element = true
                val html = context.assets.open(mainAsset).bufferedReader().use { it.readText() }
                // The https base URL gives the page its expected origin, so relative requests
                // still go through shouldInterceptRequest. mainUrl is recorded as the history URL.
                view.loadDataWithBaseURL("https://$host$mainPath", html, "text/html", "UTF-8", mainUrl)
                return@post
            }
            context.destroyPage()
            context.root.removeAllViews()
            context.root.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(32), dp(24), dp(24))
                addView(TextView(context).apply {
                    text = "Не удалось отобразить локальный интерфейс Home OS."
                    setTextColor(Color.WHITE)
                    textSize = 18f
                })
                button(if (offline) "Повторить открытие генетики" else "Повторить открытие «Сегодня»") {
                    if (offline) openOfflineGenetics()
                    else {
                        // Clearing active makes show() take the fresh-open path rather than the
                        // resume path.
                        active = null
                        show()
                    }
                }
                button("Данные на телефоне") { settings("settings") }
            })
        }
    }

    internal fun open(
        profile: String?,
        identity: JSONObject?,
        offline: Boolean = false,
        initialDisplay: JSONObject = JSONObject()
    ) {
        // Runs with root already cleared. A non-offline open requires non-null profile and
        // identity, because checkNotNull throws otherwise.
        root.removeAllViews()
        val mainPath = if (offline) "/phone/offline-genetics.html" else "/home/"
        val mainAsset = if (offline) "phone/offline-genetics.html" else "site/home/index.html"
        val host = "appassets.androidplatform.net"
        val mainUrl = "https://$host$mainPath${if (offline) "" else "#today"}"
        // Only the three known style names are kept. They are saved so the gate later draws in the
        // same style.
        val style = initialDisplay.text("style").takeIf { it in setOf("classic", "gravity", "voxel") }
        if (style != null) {
            getSharedPreferences("phone_display", MODE_PRIVATE).edit()
                .putString("last_style", style)
                .putString("last_lighting", initialDisplay.text("lighting"))
                .apply()
        }
        val pageData = if (offline) null else PhonePageData(this, checkNotNull(profile), checkNotNull(identity))
        // This generation is shared by the chrome client, the bridge and the request checks below.
        val expected = generation
        val view = WebView(this)
        screen = view
        view.apply {
            // With network loads blocked and file and content access off, page content comes only
            // from shouldInterceptRequest.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportMultipleWindows(false)
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.blockNetworkLoads = true
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webChromeClient = FileChooserClient(offline, this@MobileHomeActivity, expected, profile, host)
            // Shared between recoverMainDocument and shouldInterceptRequest to record that the
            // bundled HTML was supplied directly.
            val mainDocumentServed = Ref.BooleanRef()
            webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail
                ): Boolean {
                    // Only the current view is handled. Returning true reports the crash as
                    // handled, so the app process keeps running.
                    if (screen !== view) return true
                    // Repeats destroyPage's reset by hand, but leaves betaEntrance alone and does
                    // not call stopLoading or remove the bridge.
                    generation += 1
                    screen = null
                    root.removeView(view)
                    view.destroy()
                    opening = false
                    active = null
                    offlineGenetics = false
                    geneticsDocuments.invalidate()
                    medicalSyncFolder.invalidate()
                    root.removeAllViews()
                    root.addView(LinearLayout(this@MobileHomeActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(this@MobileHomeActivity).apply {
                            text = if (EntryLanguage.current(this@MobileHomeActivity) == "") {
                                "Android closed this screen. Open Home OS again."
                            } else {
                                "Android закрыл экран приложения. Можно вернуться в Home OS."
                            }
                            setTextColor(Color.WHITE)
                        })
                        // show() reopens the page, because active is now null.
                        button(
                            if (EntryLanguage.current(this@MobileHomeActivity) == "") {
                                "Open Home OS"
                            } else {
                                "Открыть Home OS"
                            }
                        ) { show() }
                    })
                    return true
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Only main-frame errors trigger recovery; subresource errors are ignored.
                    if (request.isForMainFrame) {
                        recoverMainDocument(
                            this@MobileHomeActivity, mainDocumentServed, mainAsset, host, mainPath, mainUrl,
                            offline, expected, profile, view
                        )
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    // Main-frame responses with status 400 or higher start the same recovery.
                    if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                        recoverMainDocument(
                            this@MobileHomeActivity, mainDocumentServed, mainAsset, host, mainPath, mainUrl,
                            offline, expected, profile, view
                        )
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Returning true blocks the navigation. Any non-local URL is blocked, and so
                    // are local paths other than the main page; for example, /home/index.html
                    // passes but /home/other.html is blocked.
                    val next = request.url
                    return !openLocal(host, next) ||
                        if (offline) next.path != mainPath else next.path !in setOf("/home/", "/home/index.html")
                }

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse {
                    val uri = request.url
                    // Once the page is stale, and for any non-GET method, every request gets 403.
                    if (!openValid(expected, this@MobileHomeActivity, offline, profile) || request.method != "GET") {
                        return response(403)
                    }
                    // The document loaded through loadDataWithBaseURL arrives as a
                    // data: or about:blank main-frame request once it was supplied.
                    if (
                        mainDocumentServed.element &&
                        request.isForMainFrame &&
                        (uri.scheme == "data" || uri.toString() == "about:blank")
                    ) {
                        // The bundled HTML is served again for that main-frame request.
                        return response(200, "text/html", assets.open(mainAsset))
                    }
                    // Requests with another scheme, host, port or user info are refused.
                    if (!openLocal(host, uri) ||
                        uri.encodedPath.orEmpty().contains("", ignoreCase = true) ||
                        uri.encodedPath.orEmpty().contains("", ignoreCase = true)
                    ) {
                        return response(403)
                    }
                    // Leading slashes are stripped, and "home" and "home/" map to home/index.html.
                    val requested = uri.path.orEmpty().trimStart('/').let {
                        if (it == "home/" || it == "home") "home/index.html" else it
                    }
                    // Rejects long paths, ".." and "." segments, empty segments and backslashes.
                    // For example, "a//b" and "home/vendor/" both contain an empty segment and get
                    // 403.
                    if (requested.length > 320 || requested.split('/').any { it in setOf("..", ".", "") } || '\\' in requested) {
                        return response(403)
                    }
                    // The offline page may load only its own files, the medical runtime and the
                    // listed dictionaries.
                    if (offline && !requested.startsWith("home/medical-runtime/") &&
                        requested !in setOf(
                            "phone/offline-genetics.html", "phone/offline-genetics.js",
                            // Dictionaries the offline genetics page may load.
                            "theme/i18n-dictionary.js", "theme/i18n-labs.js", "theme/i18n-extra.js",
                            "theme/i18n-tarot.js", "theme/i18n-achievements.js"
                        )
                    ) {
                        return response(403)
                    }
                    // phone-photo paths are always refused here.
                    if (requested.startsWith("phone-photo/")) {
                        return response(403)
                    }
                    return try {
                        // Two shared files are read from phone/, phone/ paths are used as they
                        // are, and everything else comes from site/; for example, "home/app.js" is
                        // read as "site/home/app.js". The MIME type comes from the requested path.
                        val mapped = if (requested == "shared-client.js") "phone/shared-client.js"
                            else if (requested == "theme/appearance-boot.js") "phone/appearance-boot.js"
                            else if (requested.startsWith("phone/")) requested else "site/$requested"
                        response(
                            200,
                            mimeType(requested),
                            assets.open(mapped),
                            diagnosticOcrWorker = requested == "home/vendor/ocr/worker.min.js"
                        )
                    } catch (_: Exception) {
                        response(404)
                    }
                }
            }
            // Registered under the same name that destroyPage removes.
            addJavascriptInterface(
                PhoneJsBridge(
                    initialDisplay,
                    expected,
                    this@MobileHomeActivity,
                    offline,
                    profile,
                    identity,
                    this,
                    pageData
                ),
                "HomePhone"
            )
            root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // open_profile takes precedence, then a medication reminder opens #today and a habit
        // reminder opens #habits. The offline URL has no hash, so it takes the fragment as given.
        val target = if (intent.getBooleanExtra("open_profile", false)) {
            mainUrl.substringBefore("#") + "#profile"
        } else when {
            intent.hasExtra("medication_reminder") ->
                mainUrl.substringBefore("#") + "#today"
            intent.hasExtra("habit_reminder") -> mainUrl.substringBefore("#") + "#habits"
            else -> mainUrl
        }
        view.loadUrl(target)
    }
}
