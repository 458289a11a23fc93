/*
 * Builds a sequence of entry pages in code inside the cover's panel and calls onOpen once the user
 * has proven who they are. Every page starts with begin, which clears the panel and adds intro and
 * heading text. The builders text, field, action and choice then append views, so the on-screen
 * order is the order of the calls. Background calls go through work or biometric, which share busy
 * and generation: one request runs at a time, and a result is applied only if no newer request or
 * close came after it. Passwords and PINs are passed as CharArrays that are zero-filled after use.
 * The host calls welcome to start, back for the back key and close when finished.
 */
package com.lorlatro.healthbridge

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import javax.crypto.Cipher

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * activity supplies the context, the lifecycle scope and the recovery file chooser. cover supplies
 * the panel, colours, translation and input reveal. onOpen is invoked after a successful password,
 * PIN or fingerprint entry, or after setup is finished.
 */
class BetaEntrance(
    internal val activity: MobileHomeActivity,
    private val cover: BetaEntryLayout,
    internal val onOpen: () -> Unit,
) {
    /**
     * Records which page is showing. begin uses it to pick the intro line, and back() uses it to
     * choose where to go next.
     */
    private enum class Page {
        WELCOME, REGISTER, CONSENT, LOGIN, METHODS, SET_PIN, ENTER_PIN, RECOVERY
    }

    private val panel = cover.panel
    private val ink = cover.ink
    private var page = Page.WELCOME
    /**
     * Set while a background request runs. While it is true, action buttons ignore clicks and
     * back() consumes the key without moving.
     */
    internal var busy = false
    // Bumped on every new request so that stale results are ignored.
    internal var generation = 0
    /**
     * Cancellation handle of the fingerprint prompt that is in flight. close() cancels it, and
     * biometric clears it only while its request is still the current one.
     */
    internal var prompt: CancellationSignal? = null
    /**
     * Read inside lambdas such as the { !closed } callbacks handed to the recovery code, which can
     * run off the main thread, so writes from close must be visible there.
     */
    @Volatile internal var closed = false
    /**
     * Exposed read-only so the host can tell that the system file chooser is open for recovery. It
     * is cleared when a file arrives, when the chooser fails to launch, and in close.
     */
    var selectingRecoveryFile = false
        private set
    /**
     * Last account snapshot loaded by welcome or refreshMethods. login and startSetup read its
     * offered flag.
     */
    private var access: BetaAccount.Access? = null
    private var name = ""
    /**
     * Registration password held between the registration page and the consent page. It is
     * zero-filled before being replaced, on back from consent, on welcome and after a successful
     * register.
     */
    private var secret = CharArray(0)
    /**
     * True only after startSetup. It gates creating a PIN, enrolling a fingerprint and rebuilding
     * the methods page.
     */
    private var managing = false
    /**
     * Taken from access.offered when setup starts. When true, the methods page also offers
     * changing the PIN and removing the fingerprint.
     */
    private var manageExisting = false

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(12) gives 33.0 and
     * returns 33.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Sets page before rebuilding so back() sees the new page. It also moves focus to the panel,
     * so no input left from the previous page keeps focus. The first argument to cover.cover is
     * true only for WELCOME.
     */
    private fun begin(next: Page, label: String) {
        page = next
        panel.removeAllViews()
        panel.isFocusableInTouchMode = true
        panel.requestFocus()
        cover.cover(next == Page.WELCOME, true)
        // SET_PIN, METHODS and RECOVERY fall through to the default intro.
        val intro = when (next) {
            Page.WELCOME -> "ВАШ МАЛЕНЬКИЙ МИР"
            Page.REGISTER -> "НАЧНЁМ ЗНАКОМСТВО"
            Page.LOGIN, Page.ENTER_PIN -> "РАДЫ ВАС ВИДЕТЬ"
            Page.CONSENT -> "ЛИЧНОЕ ПРОСТРАНСТВО"
            else -> "ПРОСТО И БЕЗОПАСНО"
        }
        text(intro, 10).apply {
            setTextColor(ink.accent)
            letterSpacing = 0.13f
            if (next == Page.WELCOME) gravity = Gravity.CENTER
        }
        // On WELCOME the label is ignored, so the "Home OS" passed by welcome never appears as the
        // heading.
        val heading = if (next == Page.WELCOME) "Добро пожаловать\nдомой." else label
        text(heading, 28).apply {
            typeface = Typeface.create("serif", Typeface.NORMAL)
            letterSpacing = -0.025f
            includeFontPadding = false
            setLineSpacing(dp(3).toFloat(), 1f)
            if (next == Page.WELCOME) gravity = Gravity.CENTER
        }
    }

    /**
     * Adds the view to the panel at once. Sizes of 18 and above get ink.text and smaller sizes get
     * ink.muted, so the 28 heading is bright and a 14 body line is muted.
     */
    private fun text(value: String, size: Int = 16): TextView =
        TextView(activity).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(if (size >= 18) ink.text else ink.muted)
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, 0, 0, dp(12))
            panel.addView(this)
        }

    /**
     * Adds a caption and a FrameLayout holding the input, plus an eye toggle for secret fields.
     * The secret parameter shadows the secret field. digits wins over secret for the input type,
     * and the hint is picked by checking the label in order. "Повторите PIN-код" gets bullets
     * because digits is tested before the "Повторите" prefix. limit caps the length through
     * LengthFilter.
     */
    private fun field(label: String, secret: Boolean, limit: Int, digits: Boolean = false): EditText {
        val caption = text(label, 12).apply { setPadding(0, dp(6), 0, dp(7)) }
        val input = EditText(activity).apply {
            // A generated id lets labelFor tie the caption to the input for accessibility
            // services.
            id = View.generateViewId()
            caption.labelFor = id
            isSingleLine = true
            inputType = if (digits) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            } else if (secret) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT
            }
            filters = arrayOf(InputFilter.LengthFilter(limit))
            setTextColor(ink.text)
            setHintTextColor(0xFF73879E.toInt())
            textSize = 16f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            minHeight = dp(52)
            hint = when {
                digits -> "••••"
                label.startsWith("Имя") -> "Как к вам обращаться"
                label.startsWith("Повторите") -> "Введите ещё раз"
                label.contains("от 8") -> "Не меньше 8 символов"
                else -> "Ваш пароль"
            }
            if (digits) letterSpacing = 0.22f
            // Secret inputs are left out of saved instance state, so after the activity is
            // recreated they come back empty.
            isSaveEnabled = !secret
            // The wider right padding on secret fields keeps typed text clear of the 46 dp eye
            // button placed at the end.
            setPadding(dp(15), dp(12), dp(if (secret) 50 else 15), dp(12))
            background = surface(0xFF101C2D.toInt(), ink.line)
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) cover.revealInput(view as EditText)
            }
        }
        FrameLayout(activity).apply {
            addView(
                input,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            if (secret) {
                // One flag per field, captured by the button's click listener. It starts hidden to
                // match the password input type.
                var visible = false
                ImageButton(activity).apply {
                    contentDescription = if (digits) "Показать PIN-код" else "Показать пароль"
                    setImageDrawable(AuthEyeDrawable(ink.muted, false))
                    setPadding(dp(11), dp(11), dp(11), dp(11))
                    background = RippleDrawable(
                        ColorStateList.valueOf(0x357F9AB5),
                        null,
                        surface(Color.WHITE, Color.TRANSPARENT),
                    )
                    setOnClickListener {
                        visible = !visible
                        // selectionStart is -1 when there is no cursor, hence the clamp to 0. The
                        // position is restored after the transformation is swapped and clamped to
                        // the text length.
                        val position = input.selectionStart.coerceAtLeast(0)
                        input.transformationMethod =
                            if (visible) HideReturnsTransformationMethod.getInstance()
                            else PasswordTransformationMethod.getInstance()
                        input.setSelection(position.coerceAtMost(input.length()))
                        contentDescription = cover.language.text("${if (visible) "Скрыть " else "Показать "}${
                            if (digits) "PIN-код" else "пароль"
                        }")
                        // A new drawable is used on each toggle. The eye switches to the accent
                        // colour after the first tap and reflects the visible state.
                        setImageDrawable(AuthEyeDrawable(ink.accent, visible))
                    }
                }.let { button ->
                    addView(
                        button,
                        FrameLayout.LayoutParams(
                            dp(46),
                            dp(48),
                            Gravity.CENTER_VERTICAL or Gravity.END,
                        ),
                    )
                }
            }
            panel.addView(
                this,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(12) },
            )
        }
        // Returns the EditText, not its frame, so callers read and clear the text directly.
        return input
    }

    private fun surface(fill: Int, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(fill)
            setStroke(dp(1), stroke)
        }

    /**
     * Clicks run only while busy is false, so a second tap during a request is ignored. Primary
     * buttons get the gold gradient and secondary ones the outlined surface. The button is
     * appended under the existing views with an 8 dp top margin.
     */
    private fun action(label: String, primary: Boolean = true, run: () -> Unit): Button {
        val button = Button(activity).apply {
            text = label
            isAllCaps = false
            minHeight = dp(52)
            textSize = 16f
            letterSpacing = 0.012f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(if (primary) ink.onAccent else ink.text)
            // Removing the tint and state animator lets the custom ripple background draw as-is,
            // without theme tinting or elevation changes.
            backgroundTintList = null
            stateListAnimator = null
            background = RippleDrawable(
                ColorStateList.valueOf(0x354C6577),
                if (primary) {
                    GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(0xFFF5D9A5.toInt(), 0xFFDFB879.toInt()),
                    ).apply { cornerRadius = dp(16).toFloat() }
                } else surface(0x182F4561, 0xFF46566C.toInt()),
                null,
            )
            setOnClickListener { if (!busy) run() }
        }
        panel.addView(
            button,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
        return button
    }

    /**
     * isChecked is set before the listener is attached, so the initial value is not reported.
     * Every later toggle calls change.
     */
    private fun choice(label: String, value: Boolean, change: (Boolean) -> Unit): CheckBox =
        CheckBox(activity).apply {
            text = label
            setTextColor(ink.text)
            buttonTintList = ColorStateList.valueOf(ink.accent)
            isChecked = value
            minHeight = dp(48)
            setOnCheckedChangeListener { _, checked -> change(checked) }
            panel.addView(this)
        }

    /**
     * The message key is translated through cover.language. No dialog is built once closed is set.
     */
    internal fun notice(message: String) {
        if (!closed) {
            AlertDialog.Builder(activity)
                .setMessage(cover.language.text(message))
                .setPositiveButton(cover.language.text("Хорошо"), null)
                .show()
        }
    }

    /**
     * Runs task on Dispatchers.Default and calls done or failure back on the lifecycle scope. A
     * call made while busy returns at once and does nothing. For example, if generation is 3, this
     * request becomes 4. If close() runs before the task ends, generation becomes 5, and done,
     * failure and the busy reset are all skipped.
     */
    private fun <T> work(
        task: () -> T,
        failure: ((Exception) -> Unit)? = null,
        done: (T) -> Unit,
    ) {
        if (busy) return
        busy = true
        val request = ++generation
        activity.lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.Default) { task() }
                if (!closed && request == generation) {
                    // busy clears before done, so a work that done starts is not refused.
                    busy = false
                    done(result)
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation ends the job instead of being shown as a save
                // failure.
                throw error
            } catch (error: Exception) {
                if (!closed && request == generation) {
                    // With no failure handler, a generic "could not save" notice is shown.
                    failure?.invoke(error)
                        ?: notice("Не удалось сохранить. Попробуйте ещё раз.")
                }
            } finally {
                // Only the current request clears busy; a work started in done has a newer
                // generation and keeps its own busy.
                if (!closed && request == generation) busy = false
            }
        }
    }

    /**
     * Sets closed first so pending results are dropped, bumps generation, cancels any fingerprint
     * prompt and zero-fills the held password.
     */
    fun close() {
        closed = true
        selectingRecoveryFile = false
        generation += 1
        prompt?.cancel()
        secret.fill('\u0000')
    }

    /**
     * Clears registration and setup state, then loads the account in the background. With settings
     * true and an existing account it goes straight to login with setup forced. On a read failure,
     * retry and app-settings buttons are added under the subtitle, because begin is not called
     * again.
     */
    fun welcome(settings: Boolean = false) {
        secret.fill('\u0000')
        secret = CharArray(0)
        name = ""
        manageExisting = false
        managing = false
        begin(Page.WELCOME, "Home OS")
        text("Уютный мир заботы о себе", 14).gravity = Gravity.CENTER
        work({ BetaAccount.access(activity) }, {
            text(
                "Не удалось прочитать локальное хранилище. Можно повторить вход или открыть настройки приложения для сброса данных.",
            )
            action("Повторить") { welcome(settings) }
            action("Настройки приложения", false) {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
        }) { value ->
            access = value
            // For example, with a PIN set and an available fingerprint, the PIN button is primary
            // and the fingerprint and password buttons are secondary. With only a usable
            // fingerprint, the fingerprint button is primary. If a fingerprint is recorded but
            // unavailable and there is no PIN, the password button becomes primary.
            if (settings && value != null) {
                login(true)
            } else if (value == null) {
                // While a recovery is pending, the create-profile button is hidden, so only
                // recovery can continue.
                if (BetaMedicalRecovery.pending(activity)) {
                    text(
                        "Восстановление прервано. Выберите ту же медицинскую копию, чтобы завершить вход.",
                    )
                } else {
                    action("Создать профиль") { registration() }
                }
                action("Восстановить из медицинской копии", false) { recovery() }
                action("Войти", false) {
                    notice("На этом телефоне пока нет профиля. Нажмите «Создать профиль».")
                }
            } else if (value.locked) {
                // A locked account offers only the password route.
                text("После пяти неверных PIN-кодов нужен пароль.")
                action("Войти по паролю") { login() }
            } else if (value.pin || value.biometric) {
                if (value.pin) action("Войти по PIN-коду") { pinPage(false) }
                if (value.biometric && BetaBiometric.available(activity)) {
                    action("Войти по отпечатку", !value.pin) { biometric(false) }
                }
                action(
                    "Войти по паролю",
                    !(value.pin || value.biometric && BetaBiometric.available(activity)),
                ) { login() }
            } else {
                action("Войти") { login() }
            }
        }
    }

    /**
     * setupBeta starts true when forced or when access.offered is not exactly true, for example
     * when access is null. The opt-in checkbox appears only when setup was offered before, and it
     * starts unchecked.
     */
    private fun login(forceSetup: Boolean = false) {
        begin(Page.LOGIN, "С возвращением")
        text("Введите пароль от вашего профиля.", 14)
        val field = field("Пароль", true, 128)
        var setupBeta = forceSetup || access?.offered != true
        if (!setupBeta) {
            choice("Настроить быстрый вход", false) { setupBeta = it }
        }
        action("Войти") {
            // The text is copied out and the field cleared before the background call. The copy is
            // zero-filled in the task's finally, whatever verify returns or throws.
            val chars = field.text.toString().toCharArray()
            field.text.clear()
            work({
                try {
                    BetaAccount.verify(activity, chars)
                } finally {
                    chars.fill('\u0000')
                }
            }) { verified ->
                if (!verified) {
                    field.error = cover.language.text("Неверный пароль")
                } else if (setupBeta) {
                    startSetup()
                } else {
                    onOpen()
                }
            }
        }
        action("Назад", false) { welcome() }
    }

    /**
     * Opens managing mode. manageExisting follows whether setup had been offered before this
     * entry.
     */
    private fun startSetup() {
        managing = true
        manageExisting = access?.offered == true
        refreshMethods()
    }

    /**
     * Does nothing unless managing. The page is rebuilt only after the account reloads. A null
     * account makes requireNotNull throw, which goes to work's generic notice.
     */
    internal fun refreshMethods() {
        if (!managing) return
        work({ requireNotNull(BetaAccount.access(activity)) }) { loaded ->
            access = loaded
            begin(Page.METHODS, "Быстрый вход")
            text(
                "Выберите, как открывать профиль в следующий раз. Войти по паролю можно всегда.",
            )
            if (loaded.pin) text("✓ PIN-код подключён", 18)
            else action("Создать PIN-код") { pinPage(true) }
            if (loaded.pin && manageExisting) {
                action("Изменить PIN-код", false) { pinPage(true) }
            }
            if (loaded.biometric) text("✓ Вход по отпечатку подключён", 18)
            else if (BetaBiometric.available(activity)) {
                // The fingerprint button is primary only when there is no PIN to act as the main
                // choice.
                action("Подключить отпечаток", !loaded.pin) { biometric(true) }
            }
            if (loaded.biometric && manageExisting) {
                action("Отключить отпечаток", false) {
                    // The alias is read before the record is cleared, and the key is removed only
                    // when the alias is not blank. This runs from a click after the page's load
                    // has finished, when busy is already false.
                    work({
                        val alias = BetaAccount.biometric(activity)?.optString("alias")
                        BetaAccount.setBiometric(activity, null)
                        if (!alias.isNullOrBlank()) BetaBiometric.remove(alias)
                    }) { refreshMethods() }
                }
            }
            action("Продолжить", false) {
                // Setup is finished in the background before onOpen is called.
                work({ BetaAccount.finishSetup(activity) }) { onOpen() }
            }
        }
    }

    private fun pinPage(create: Boolean) {
        // Creating a PIN is refused outside managing mode. Entering a PIN is always allowed.
        if (create && !managing) return
        begin(
            if (create) Page.SET_PIN else Page.ENTER_PIN,
            if (create) "Создание PIN-кода" else "Вход по PIN-коду",
        )
        val pin = field("PIN-код · 4 цифры", true, 4, digits = true)
        val repeat = if (create) field("Повторите PIN-код", true, 4, digits = true) else null
        action(if (create) "Сохранить PIN-код" else "Войти") {
            val text = pin.text.toString()
            // Accepts exactly four characters from '0' to '9'. "123" and "12a4" both get the
            // error.
            if (text.length != 4 || text.any { it !in '0'..'9' }) {
                pin.error = cover.language.text("Введите четыре цифры")
                return@action
            }
            if (repeat != null && text != repeat.text.toString()) {
                repeat.error = cover.language.text("PIN-коды различаются")
                return@action
            }
            // Fields are cleared before the background call. The char copy is zero-filled in
            // finally even if setPin or verifyPin throws.
            val chars = text.toCharArray()
            pin.text.clear()
            repeat?.text?.clear()
            work({
                try {
                    if (create) {
                        BetaAccount.setPin(activity, chars)
                        true
                    } else {
                        BetaAccount.verifyPin(activity, chars)
                    }
                } finally {
                    chars.fill('\u0000')
                }
            }) { verified ->
                when {
                    create -> refreshMethods()
                    verified -> onOpen()
                    else -> work({ BetaAccount.access(activity) }) { refreshed ->
                        if (refreshed?.locked == true) welcome() else pin.error = cover.language.text("Неверный PIN-код")
                    }
                }
            }
        }
        // Back goes to the methods page when creating a PIN and to welcome when entering one.
        action("Назад", false) { if (create) refreshMethods() else welcome() }
    }

    /**
     * Suspends until the prompt reports a result and resumes with the authorized cipher taken from
     * it. The negative button and a cancelled prompt resume with null, any other error with an
     * exception. Only the first outcome resumes, guarded by isActive. A rejected finger only
     * triggers onAuthenticationFailed, which is not overridden, so the prompt stays open.
     */
    internal suspend fun authenticate(
        cipher: Cipher,
        signal: CancellationSignal,
    ): Cipher? = suspendCancellableCoroutine { continuation ->
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(cover.language.text("Отпечаток для Home OS"))
            .setNegativeButton(
                cover.language.text("Отмена"),
                activity.mainExecutor,
                BetaEntranceCancelClickListener(continuation),
            )
        // setAllowedAuthenticators exists only from API 30. Older devices use the builder's
        // default authenticators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        // Cancelling the coroutine, for example after close, cancels the signal and dismisses the
        // system prompt.
        continuation.invokeOnCancellation(BetaEntranceAuthenticateCancel(signal))
        builder.build().authenticate(
            BiometricPrompt.CryptoObject(cipher),
            signal,
            activity.mainExecutor,
            BetaEntranceAuthCallback(continuation),
        )
    }

    internal fun biometricOperation(enroll: Boolean) = BetaEntranceBiometricOperation(enroll, this).create()

    internal suspend fun biometricFinish(
        operation: BetaBiometric.Operation,
        cipher: Cipher,
        enroll: Boolean,
        aliasRef: Ref.ObjectRef<String?>,
    ) = BetaEntranceBiometricFinish(operation, cipher, enroll, this, aliasRef).finish()

    /**
     * Follows the same busy and generation rules as work, but the prompt must run on the main
     * thread between two background phases. The attempt itself runs in BetaEntranceBiometric.kt:
     * it prepares the operation, shows the prompt, then finishes it; when enrolling, the new
     * binding is stored.
     */
    private fun biometric(enroll: Boolean) {
        if (busy || closed || enroll && !managing) return
        val signal = CancellationSignal()
        prompt = signal
        busy = true
        val request = ++generation
        activity.lifecycleScope.launch { biometric(enroll, request, signal) }
    }

    /**
     * The name is prefilled from the field so a return from consent keeps it. Passwords are always
     * retyped. Checks run in order and only the first failure is shown: "abc" gets the length
     * error even if the repeat differs.
     */
    private fun registration() {
        begin(Page.REGISTER, "Создание профиля")
        text("Как тебя называть? Придумай пароль,\nчтобы открыть своё пространство.", 14)
        val identity = field("Имя или псевдоним", false, 40)
        identity.setText(name)
        val first = field("Пароль · от 8 символов", true, 128)
        val second = field("Повторите пароль", true, 128)
        action("Далее") {
            val value = first.text.toString()
            if (identity.text.isBlank()) {
                identity.error = cover.language.text("Введите имя или псевдоним")
            } else if (value.length < 8) {
                first.error = cover.language.text("Нужно хотя бы 8 символов")
            } else if (value != second.text.toString()) {
                second.error = cover.language.text("Пароли различаются")
            } else {
                // The name is trimmed. The old held password is zero-filled before the new array
                // replaces it.
                name = identity.text.toString().trim()
                secret.fill('\u0000')
                secret = value.toCharArray()
                first.text.clear()
                second.text.clear()
                consents()
            }
        }
        action("Назад", false) { welcome() }
    }

    /**
     * Draws one of two states. With no uri, it offers the file chooser. With a uri, it shows the
     * restore form. The consent notice and back button appear in both states.
     */
    private fun recovery(selected: Uri? = null) {
        begin(Page.RECOVERY, "Восстановление медицинской истории")
        text(
            "Восстановим медицинские записи и оригиналы из зашифрованной копии. Имя и пароль входа задаются заново. Привычки и остальные настройки в эту копию не входят.",
            14,
        )
        if (selected == null) {
            action("Выбрать медицинскую копию") {
                // The flag is set before the chooser opens. The second lambda reports whether the
                // entrance is still open. A picked uri re-renders this page with the file, unless
                // closed.
                selectingRecoveryFile = true
                try {
                    activity.chooseBetaRecoveryFile(
                        { uri ->
                            selectingRecoveryFile = false
                            if (!closed) recovery(uri)
                        },
                        { !closed },
                    )
                } catch (_: Exception) {
                    selectingRecoveryFile = false
                    notice("Не удалось открыть выбор файла")
                }
            }
        } else {
            text("Медицинская копия выбрана", 14)
            val password = field(
                "Пароль копии или ключ восстановления",
                true,
                256,
            )
            val identity = field("Имя или псевдоним", false, 40)
            val newPassword =
                field("Новый пароль входа · от 8 символов", true, 128)
            val confirm = field("Повторите пароль", true, 128)
            // org.json getString throws if the title or content key is missing from the loaded
            // document.
            val consent = BetaConsents.document(activity, "local_profile_notice")
            text(consent.getString("title"), 18)
            text(consent.getString("content_markdown"), 14)
            val consentAccepted = Ref.BooleanRef()
            choice("Я ознакомился с условиями локального хранения", false) {
                consentAccepted.element = it
            }
            action("Проверить и восстановить") {
                applyEntryFields(password, this, identity, newPassword, confirm, consentAccepted, selected)
            }
            action("Выбрать другой файл", false) { recovery() }
        }
        action("Назад", false) { welcome() }
    }

    companion object {
        /**
         * The click body of the restore button: checks run in order (backup password, name, new
         * password length, match, then consent) and each failure returns without starting work.
         */
        internal fun applyEntryFields(
            password: EditText,
            entrance: BetaEntrance,
            identity: EditText,
            newPassword: EditText,
            confirm: EditText,
            consent: Ref.BooleanRef,
            uri: Uri,
        ): Any? = with(entrance) {
            if (password.text.isBlank()) {
                password.error = cover.language.text("Введите пароль копии или ключ восстановления")
                return null
            } else if (identity.text.isBlank()) {
                identity.error = cover.language.text("Введите имя или псевдоним")
                return null
            } else if (newPassword.text.length < 8) {
                newPassword.error = cover.language.text("Нужно хотя бы 8 символов")
                return null
            } else if (
                newPassword.text.toString() != confirm.text.toString()
            ) {
                confirm.error = cover.language.text("Пароли различаются")
                return null
            } else if (!consent.element) {
                notice("Ознакомьтесь с условиями локального хранения")
                return null
            }
            // Values are copied before the fields are cleared. The name field keeps its text.
            val backupSecret = password.text.toString().toCharArray()
            val nextChars = newPassword.text.toString().toCharArray()
            val profileName = identity.text.toString().trim()
            password.text.clear()
            newPassword.text.clear()
            confirm.text.clear()
            // The progress line is appended under the form and stays until another page is
            // drawn.
            text("Проверяем копию и восстанавливаем записи…", 14)
            work({
                try {
                    BetaMedicalRecovery.restore(
                        activity,
                        {
                            // The stream is opened lazily inside the background task.
                            // checkNotNull turns a null from openInputStream into an exception
                            // that reaches the failure handler.
                            checkNotNull(activity.contentResolver.openInputStream(uri))
                        },
                        backupSecret,
                        profileName,
                        nextChars,
                        { !closed },
                    )
                } finally {
                    // Both passwords are zero-filled whether restore succeeds or throws.
                    backupSecret.fill('\u0000')
                    nextChars.fill('\u0000')
                }
            }, {
                notice(
                    "Не удалось проверить или восстановить копию. Проверьте ключ, файл и свободное место. Существующий профиль не перезаписывается.",
                )
            }) { startSetup() }
        }
    }

    private fun consents() {
        begin(Page.CONSENT, "Ваш профиль")
        val document = BetaConsents.document(activity, "local_profile_notice")
        text(document.getString("title"), 21)
        text(document.getString("content_markdown"), 16)
        action("Создать профиль") {
            // A copy is passed so zeroing it in the background leaves secret intact. If
            // registration fails, the button can be pressed again with the same password. The name
            // is captured on the main thread before the task starts.
            val password = secret.copyOf()
            val profileName = name
            work({
                try {
                    BetaAccount.register(activity, profileName, password, true)
                } finally {
                    password.fill('\u0000')
                }
            }) {
                // secret is zeroed only after a successful register.
                secret.fill('\u0000')
                startSetup()
            }
        }
        // welcome also zero-fills and drops the held password.
        action("Отказаться и выйти", false) { welcome() }
    }

    /**
     * Returns true when the key was handled here. While busy, the key is swallowed. WELCOME
     * returns false so the host can handle it. CONSENT goes back to registration, keeping the name
     * and wiping the password. SET_PIN returns to the methods page. Every other page resets to
     * welcome.
     */
    fun back(): Boolean {
        if (busy) return true
        return when (page) {
            Page.WELCOME -> false
            Page.CONSENT -> {
                secret.fill('\u0000')
                registration()
                true
            }
            Page.SET_PIN -> {
                refreshMethods()
                true
            }
            else -> {
                welcome()
                true
            }
        }
    }

}
