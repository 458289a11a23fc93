/*
 * Hosts the phone-side Home OS screens for one signed-in profile. It builds a scrolling body above
 * a four-tab bottom bar, loads the profile's data off the main thread into `model`, and redraws
 * everything through `render`, which picks a screen by `route`. Writes go through `change` and
 * `changeFamily`, which save on the IO dispatcher and then call `reload`, so every edit ends in a
 * fresh load and a full redraw. A `generation` counter, bumped by each reload and by `onStop`,
 * lets stale loads drop their results, and `busy` blocks overlapping writes. Nearly every entry
 * point compares `PhoneSession.current` with `profile` and either reloads or hands off to
 * MobileHomeActivity when the session has changed.
 */
package com.lorlatro.healthbridge

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

open class MainActivity : AppCompatActivity() {
    /**
     * Parsed on first access. A missing or malformed asset throws at that access, not when the
     * activity is created.
     */
    internal val cards by lazy {
        JSONArray(assets.open("home/cards.json").bufferedReader().use { it.readText() })
    }

    /**
     * The session owner that `model` belongs to. It is null before the first reload, and it is
     * compared with PhoneSession.current throughout to detect a profile switch.
     */
    internal var profile: String? = null
    /**
     * Each reload captures the incremented value. If a later reload or onStop bumps it again, the
     * earlier coroutine drops its result: reload A captures 3, reload B makes it 4, and A's late
     * result is ignored.
     */
    private var generation = 0
    private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView
    internal lateinit var body: LinearLayout
    private lateinit var nav: LinearLayout
    internal var model = PhoneModel(HomeSnapshot.empty, JSONObject(), null, true)
    /**
     * Passed back to the next load as its base only while cachedOwner equals the current profile,
     * so one profile's snapshot is never fed into another's load.
     */
    private var cached = HomeSnapshot.empty
    private var cachedOwner: String? = null
    /**
     * Decoded asset images keyed by path, kept for the activity's lifetime. Failed decodes are not
     * stored, so they are tried again on the next call.
     */
    private val bitmaps = HashMap<String, Bitmap>()
    /**
     * True while a load or write is running. change and changeFamily return immediately while it
     * is set, so taps made during loading are dropped.
     */
    private var busy = false

    /**
     * The current screen's name. Values must match the keys in render's when, and unknown names
     * fall through to the menu.
     */
    internal var route = "Сегодня"
    internal var family: String? = null
    /**
     * The working day for screens. Unlike `today`, it survives midnight and is saved in instance
     * state.
     */
    internal var date: LocalDate = LocalDate.now()
    internal var month: YearMonth = YearMonth.now()
    internal var themeId = "moon"

    private val tabs = listOf("Сегодня", "Календарь", "Здоровье", "Меню")
    internal val today: LocalDate get() = LocalDate.now()
    /**
     * getValue throws for a key absent from palettes. render only assigns keys it has checked
     * against palettes or the "voxel" fallback.
     */
    internal val ink: Ink get() = palettes.getValue(themeId)

    /**
     * Multiplies by the screen density and truncates: 16 at density 2.75 gives 44 pixels.
     */
    internal fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /**
     * Day number and full month name in the Russian locale, with no year.
     */
    internal fun formatDate(day: LocalDate): String =
        day.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opens only when launched with the native_tools extra and an active session. Otherwise it
        // hands off and finishes before any view exists, which is why onResume and onStop check
        // ::body.isInitialized.
        if (!intent.getBooleanExtra("native_tools", false) || PhoneSession.current(this) == null) {
            startActivity(Intent(this, MobileHomeActivity::class.java))
            finish()
            return
        }
        // Route comes from saved state first, then the launching intent, then "Сегодня". With no
        // saved date, parsing null throws, so runCatching falls back to today.
        route = savedInstanceState?.getString("route") ?: intent.getStringExtra("route") ?: "Сегодня"
        date = runCatching { LocalDate.parse(savedInstanceState?.getString("date")) }
            .getOrElse { LocalDate.now() }
        month = YearMonth.from(date)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { isFillViewport = true }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(18))
        }
        scroll.addView(body)
        // Zero height with weight 1 lets the scroll area take all the space above the fixed 62dp
        // nav bar.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        nav = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            isBaselineAligned = false
        }
        root.addView(nav, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)))
        // The system bar and cutout insets become root padding, so both the body and the nav bar
        // stay clear of them. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val mask = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
            insets.getInsets(mask).also { view.setPadding(it.left, it.top, it.right, it.bottom) }
            insets
        }
        setContentView(root)
        // Back goes one level at a time. An open family member in "Семья" returns to the list, any
        // non-tab screen goes to the menu, and other tabs go to "Сегодня". On "Сегодня" the
        // callback disables itself and re-dispatches, so the default back handling runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    route == "Семья" && family != null -> { family = null; render() }
                    route !in tabs && route != "Меню" -> go("Меню")
                    route != "Сегодня" -> go("Сегодня")
                    else -> {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so changes made in the settings or archive
        // activities show up. The check is needed because onCreate may have finished before
        // building views.
        if (::body.isInitialized) reload()
    }

    override fun onStop() {
        super.onStop()
        if (!::body.isInitialized) return
        // Invalidates any in-flight load or its error handler and clears the views. onResume
        // rebuilds them through reload, and clearing busy means a dropped load cannot block later
        // writes.
        generation += 1
        body.removeAllViews()
        nav.removeAllViews()
        busy = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("route", route)
        outState.putString("date", date.toString())
    }

    internal fun reload() {
        val current = PhoneSession.current(this)
        val currentGeneration = ++generation
        // A session profile that differs from the loaded one resets all per-profile state. The
        // route returns to "Сегодня" unless the launching intent asked for "Здоровье". The first
        // reload has nothing loaded yet, so it keeps the route that onCreate restored.
        if (profile != null && current != profile) {
            cachedOwner = null
            cached = HomeSnapshot.empty
            family = null
            route = intent.getStringExtra("route")
                ?.takeIf { it == "Здоровье" }
                ?: "Сегодня"
            model = PhoneModel(HomeSnapshot.empty, JSONObject(), null, true)
        }
        profile = current
        // With no session, the activity leaves for MobileHomeActivity instead of loading.
        if (current == null) { gate(); return }
        busy = true
        // The placeholder appears only when the body is empty, as on the first load or after
        // onStop. Otherwise the previous screen stays visible until the new model arrives.
        if (body.childCount == 0) {
            body.addView(label("Открываем Home OS…", 17))
        }
        lifecycleScope.launch {
            try {
                val base = cached.takeIf { cachedOwner == current }
                val loaded = withContext(Dispatchers.IO) { model(current, base) }
                // The result is applied only if no newer reload or onStop happened and the session
                // still belongs to the same profile. Otherwise it is dropped and busy is left to
                // the newer call.
                if (currentGeneration != generation || PhoneSession.current(this@MainActivity) != current) return@launch
                model = loaded
                cached = loaded.source
                cachedOwner = current
                busy = false
                render()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure from a superseded load is ignored. A current one replaces the screen
                // with retry and settings buttons.
                if (currentGeneration != generation) return@launch
                busy = false
                body.removeAllViews()
                body.addView(label("Не удалось открыть локальные данные.", 18))
                action("Повторить") { reload() }
                action("Аккаунт и перенос") { settings() }
            }
        }
    }

    /**
     * Hands block and the owner to PhoneRepository.change on the IO dispatcher, then reloads to redraw from
     * the saved data. It does nothing without a profile or while busy, and a switched session
     * triggers a reload instead of the write.
     */
    internal fun change(block: (JSONObject) -> Unit) {
        val owner = profile ?: return
        if (busy) return
        if (PhoneSession.current(this) != owner) { reload(); return }
        busy = true
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { PhoneRepository.change(this@MainActivity, owner, block) }
                reload()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // On failure only busy is cleared, so the user can retry. The screen is not
                // redrawn, and the toast is the only feedback.
                busy = false
                toast("Не удалось сохранить запись. Откройте профиль и повторите.")
            }
        }
    }

    /**
     * Same flow as change but goes through PhoneRepository.changeFamily for childId, with parentOnly passed along.
     * Unlike change, a switched session makes it return without reloading.
     */
    internal fun changeFamily(childId: String, parentOnly: Boolean = false, block: (JSONObject) -> Unit) {
        val owner = profile ?: return
        if (busy || PhoneSession.current(this) != owner) return
        busy = true
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    PhoneRepository.changeFamily(this@MainActivity, owner, childId, parentOnly, block)
                }
                reload()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                busy = false
                toast("Семейная запись недоступна для этого профиля")
            }
        }
    }

    /**
     * mode is passed as an extra. gateCard uses "connect" and "unlock".
     */
    internal fun settings(mode: String = "settings") {
        startActivity(Intent(this, HealthSettingsActivity::class.java).putExtra("mode", mode))
    }

    internal fun archive(name: String? = null) {
        val owner = profile ?: return
        // Opening the archive needs the session to still belong to this profile and the loaded
        // snapshot to carry a manifest. section may be null.
        if (PhoneSession.current(this) != owner || model.source.manifest == null) {
            toast("Сначала перенесите данные в этот профиль")
            return
        }
        startActivity(Intent(this, LocalPersonalActivity::class.java)
            .putExtra("profile", owner)
            .putExtra("section", name))
    }

    internal fun go(s: String) {
        if (PhoneSession.current(this) != profile) { reload(); return }
        // Entering "Привычки" from another screen resets the working day to today. Re-selecting it
        // while already there keeps the chosen day.
        if (s == "Привычки" && route != s) date = today
        route = s
        render()
        scroll.scrollTo(0, 0)
    }

    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun gate() {
        startActivity(Intent(this, MobileHomeActivity::class.java))
        finish()
    }

    /**
     * Rebuilds the nav bar and body from `model`. Module-gated routes fall back to the menu when
     * the module is missing: "Цикл" without "cycle" draws the menu with the Меню tab highlighted.
     */
    internal fun render() {
        if (PhoneSession.current(this) != profile || profile == null) { gate(); return }
        // The theme is re-read on every render from the journal's "appearance" value. A missing or
        // unknown value gives "voxel".
        themeId = text(model.journal, "appearance").takeIf { it in palettes } ?: "voxel"
        val allowed = when (route) {
            "Лекарства" -> model.hasModule("medications")
            "Цикл" -> model.hasModule("cycle")
            "Семья" -> model.hasModule("tasks")
            "Отказ от курения" -> model.hasModule("quit")
            "Задания" -> model.hasModule("tasks")
            else -> true
        }
        if (!allowed) route = "Меню"
        root.setBackgroundColor(ink.bg)
        body.removeAllViews()
        nav.removeAllViews()
        nav.visibility = View.VISIBLE
        nav.setBackgroundColor(ink.paper)
        val navLabels = listOf("◒", "▦", "♡", "☰")
        tabs.forEachIndexed { index, name ->
            val active = route == name || (name == "Меню" && route !in tabs)
            val color = if (active) ink.accent else ink.muted
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                contentDescription = name
                isClickable = true
                isFocusable = true
                setOnClickListener { go(name) }
                addView(label(navLabels[index], 22, true, color).apply { gravity = Gravity.CENTER })
                addView(label(name, 12, active, color).apply { gravity = Gravity.CENTER })
            }
            nav.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        // "Задания" and "Семья" draw the same screen, and any unknown route draws the menu.
        when (route) {
            "Сегодня" -> todayScreen()
            "Календарь" -> calendarScreen()
            "Привычки" -> habitsScreen()
            "Самочувствие" -> moodScreen()
            "Лекарства" -> medicationScreen()
            "Отказ от курения" -> quitScreen()
            "Здоровье" -> healthScreen()
            "Цикл" -> cycleScreen()
            "Задания" -> familyScreen()
            "Семья" -> familyScreen()
            "Таро" -> tarotScreen()
            "Меню" -> menuScreen()
            "Профиль" -> profileScreen()
            else -> menuScreen()
        }
    }

    /**
     * radius is in dp. The stroke is skipped when border equals fill, so passing the fill colour
     * twice gives a flat shape.
     */
    internal fun rounded(fill: Int, radius: Int = ink.corner, border: Int = ink.line) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        if (border != fill) setStroke(dp(1), border)
    }

    /**
     * Bold labels use a monospace face only in the "voxel" theme.
     */
    internal fun label(s: String, size: Int = 16, bold: Boolean = false, color: Int = ink.text) = TextView(this).apply {
        this.text = s
        textSize = size.toFloat()
        setTextColor(color)
        if (bold) setTypeface(if (themeId == "voxel") Typeface.MONOSPACE else Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun gateCard(card: LinearLayout) {
        note("Войдите в Home OS, чтобы открыть на телефоне календарь, здоровье, привычки и семейные отчёты.", card)
        action("Войти и перенести данные", card, true) { settings("connect") }
        // The unlock option appears only when SyncState already holds a profile.
        if (SyncState.profile(this@MainActivity) != null) action("Открыть с защитой телефона", card, false) { settings("unlock") }
    }

    /**
     * Blank text adds nothing. Inside a card block, pass the card as parent, because the default
     * is body.
     */
    internal fun note(s: String, parent: LinearLayout = body) {
        if (s.isBlank()) return
        parent.addView(label(s, 15, color = ink.muted).apply { setPadding(0, dp(3), 0, dp(5)) })
    }

    internal fun hero(s: String, sub: String) {
        // The banner is taller on "Сегодня" or with no profile. The themed world image is drawn
        // under a dark top-to-bottom gradient, and the accent fill shows if the image fails to
        // load.
        val heroHeight = if (route == "Сегодня" || profile == null) 144 else 105
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heroHeight)).apply { bottomMargin = dp(9) }
        FrameLayout(this).apply {
            background = rounded(ink.accent)
            clipToOutline = true
            addView(ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                bitmap("home/$themeId/world.webp")?.let(this::setImageBitmap)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM
                setPadding(dp(17), dp(6), dp(14), dp(13))
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x22000000, 0xD91C1B29.toInt()))
                addView(label(sub, 13, true, Color.WHITE))
                addView(label(s, 29, true, Color.WHITE))
            })
            body.addView(this, params)
        }
    }

    /**
     * block runs with the card as receiver, but helpers called inside it such as note or action
     * still default to body unless given the card, as gateCard does. An empty title skips the
     * heading.
     */
    internal fun card(title: String, block: LinearLayout.() -> Unit) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), dp(12), dp(15), dp(11))
            background = rounded(ink.paper)
        }
        if (title.isNotEmpty()) card.addView(label(title, 19, true).apply { setPadding(0, 0, 0, dp(4)) })
        card.block()
        body.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(5), 0, dp(5)) })
    }

    /**
     * The button is added to parent at once and returned, so callers like paired can restyle it. A
     * click runs the action only if the session still matches profile, or if there is no profile,
     * as on the sign-in card; otherwise it reloads.
     */
    internal fun action(s: String, parent: LinearLayout = body, primary: Boolean = false, run: () -> Unit) =
        Button(this).apply {
            this.text = s
            isAllCaps = false
            textSize = 15f
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            minHeight = dp(46)
            minimumHeight = dp(46)
            setPadding(dp(12), dp(7), dp(10), dp(7))
            setTextColor(if (primary) ink.onAccent else ink.accent)
            backgroundTintList = null
            background = rounded(
                if (primary) ink.accent else ink.paper,
                radius = ink.corner.coerceAtMost(12),
                border = if (primary) ink.accent else ink.line,
            )
            setOnClickListener {
                if (profile == null || PhoneSession.current(this@MainActivity) == profile) run() else reload()
            }
            parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) })
        }

    /**
     * Two equal-weight buttons share a horizontal row, and the second gets a 5dp left gap. The
     * layout params set by action are replaced here after it has added each button.
     */
    internal fun paired(left: String, right: String, parent: LinearLayout, first: () -> Unit, second: () -> Unit) {
        LinearLayout(this).also(parent::addView).also { row ->
            listOf(left to first, right to second).forEachIndexed { index, item ->
                action(item.first, row, run = item.second).apply {
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(if (index == 1) dp(5) else 0, dp(4), 0, 0)
                    }
                }
            }
        }
    }

    /**
     * Builds one labelled input per field. submit gets the trimmed texts in field order and
     * returns an error message to toast, which keeps the dialog open, or null to close it.
     */
    internal fun form(
        title: String,
        fields: List<EntryField>,
        submit: (List<String>) -> String?,
    ) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(8), dp(22), 0) }
        val inputs = fields.map { field ->
            box.addView(TextView(this).apply { text = field.label })
            EditText(this).apply {
                hint = field.label
                setText(field.initial)
                setSingleLine(!field.multiline)
                // Number fields accept digits only, and the decimal flag also allows a decimal
                // point.
                if (field.number) inputType = InputType.TYPE_CLASS_NUMBER or
                    if (field.decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
                // Day fields are not focusable, so no keyboard opens. A tap shows a date picker
                // seeded from the field's valid date or today, with the 0-based picker month
                // shifted to LocalDate's 1-based month, and the result is written back as ISO
                // text.
                if (field.dayPicker) {
                    isFocusable = false
                    setOnClickListener {
                        val current = validDay(text.toString()) ?: today
                        DatePickerDialog(this@MainActivity, { _, y, m, d ->
                            setText(LocalDate.of(y, m + 1, d).toString())
                        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
                    }
                }
                box.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить", null)
            .create()
        // The positive button is rewired so that a rejected entry keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // If the session changed while the dialog was open, the entry is discarded and the
                // activity reloads.
                if (PhoneSession.current(this) != profile || profile == null) {
                    dialog.dismiss()
                    reload()
                    return@setOnClickListener
                }
                submit(inputs.map { it.text.toString().trim() })?.let { toast(it) } ?: dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * run receives the index of the chosen option. The choice is ignored if the session changed
     * while the list was open.
     */
    internal fun choose(title: String, options: List<String>, run: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(options.toTypedArray()) { _, index ->
                if (PhoneSession.current(this) == profile) run(index)
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * Accepts only ISO text that parses, with a year in 1900..2200 and, when max is given, not
     * later than max. Anything else yields null.
     */
    internal fun validDay(s: String, max: LocalDate? = null): LocalDate? =
        runCatching { LocalDate.parse(s) }.getOrNull()
            ?.takeIf { it.year in 1900..2200 && (max == null || it <= max) }

    /**
     * Cache hits return the same Bitmap instance. A missing or undecodable asset returns null and
     * is not cached.
     */
    internal fun bitmap(path: String): Bitmap? {
        bitmaps[path]?.let { return it }
        return runCatching { assets.open(path).use(BitmapFactory::decodeStream) }.getOrNull()
            ?.also { bitmaps[path] = it }
    }

    /**
     * A plain message dialog with a single close button and no callback.
     */
    internal fun info(title: String, value: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(value).setPositiveButton("Закрыть", null).show()
    }
}
