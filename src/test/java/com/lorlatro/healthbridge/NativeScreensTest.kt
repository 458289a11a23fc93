/*
 * MainActivity's screens as the page's open {page: "health"} starts them and the
 * tabs and the menu lead on. Each form saves where the code says (journal keys through
 * PhoneRepository.change, LocalHealthStore.appendManual for steps and sleep), a rejected entry keeps
 * its dialog open with its message, the saved entry shows after the reload, back goes one level at
 * a time, the theme comes from palettes. Семья/Задания stays unreachable in the beta build.
 * A picture of each screen goes to target/screens/<route>.png.
 */
package com.lorlatro.healthbridge

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorlatro.healthbridge.TestHost.root
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeScreensTest {
    /**
     * Set by open() in every test; it is the signed-in home whose open post starts MainActivity.
     */
    private lateinit var home: MobileHomeActivity
    /**
     * Drives the MainActivity that the home started; recreate() and pause/resume in the tests go
     * through it.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()
    /**
     * Uses ISO yyyy-MM-dd, the form in which the tests compare journal dates and displayed dates.
     */
    private val today get() = LocalDate.now().toString()

    /** The page's open {page: "health"} on a signed-in home, and the activity it starts, loaded. */
    private fun open(page: (MobileHomeActivity) -> Unit = {}) {
        home = TestHost.home()
        page(home)
        // The open action must answer true before an activity start is looked for.
        assertEquals(true, TestHost.post(home, "open", JSONObject().put("page", "health")).get("data"))
        // The intent that the home started is used to build MainActivity, and setup() takes it
        // through create, start and resume.
        screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        see("Мои измерения")
        assertEquals("Здоровье", main.route)
    }

    private fun shown() = TestHost.texts(main.root)
    /**
     * Waits for all of the texts to be shown together; on a timeout it throws an AssertionError
     * listing both what was wanted and what was shown.
     */
    private fun see(vararg s: String) =
        runCatching { TestHost.until(20) { s.all { it in shown() } } }.getOrElse { throw AssertionError("${s.toList()} not in ${shown()}") }
    /**
     * Runs the main looper's pending tasks so that a click's effects are on screen before the next
     * check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun tap(label: String, index: Int = 0) {
        // index picks among buttons that share a label; for example, "История" at index 1 is the
        // second button with that label.
        TestHost.views(main.root).filterIsInstance<Button>().filter { it.text.toString() == label }[index].performClick(); idle()
    }
    private fun tab(name: String) {
        // Finds a tab by its content description among clickable views only.
        TestHost.views(main.root).first { it.isClickable && it.contentDescription == name }.performClick(); idle()
    }
    /**
     * Goes through the back dispatcher, as the system back gesture does.
     */
    private fun back() { main.onBackPressedDispatcher.onBackPressed(); idle() }
    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun fields() = TestHost.fields(dialog().window!!.decorView)

    /** Fills the latest dialog's fields in order (null keeps a field) and presses its positive button. */
    private fun submit(vararg values: String?) {
        // zip stops at the shorter list, so fields beyond the given values keep their text, and
        // submit() with no values only presses the positive button.
        fields().zip(values).forEach { (field, value) -> value?.let(field::setText) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }
    /**
     * A refused entry keeps its dialog open and shows its reason as a toast.
     */
    private fun rejected(message: String) {
        assertTrue(dialog().isShowing)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }
    /**
     * Reads a list dialog's entries as strings, in adapter order.
     */
    private fun items() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    private fun pick(label: String) {
        val list = dialog().listView
        // Fails with the shown entries when the label is missing, and otherwise clicks that row.
        val index = items().indexOf(label).also { assertTrue("$label not in ${items()}", it >= 0) }
        list.performItemClick(null, index, index.toLong()); idle()
    }
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun journal() = PhoneRepository.journal(TestHost.app, "beta")
    /**
     * Reads the colour of the content root's background, which has to be a ColorDrawable.
     */
    private fun background() = (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background as ColorDrawable).color

    @Test
    fun todayLeadsOnAndBackGoesOneLevelAtATime() {
        open()
        tab("Сегодня")
        see("Сегодня, Аня", "День в цифрах", "Событий пока нет.", "Можно начать с одной небольшой привычки.", "Сегодня ещё нет отметки.", "Журнал приёма")
        // The health button on Today switches the route to the health screen.
        tap("Здоровье и записи"); assertEquals("Здоровье", main.route)
        tab("Сегодня"); tap("Открыть календарь"); assertEquals("Календарь", main.route)
        // Back from the calendar reached from Today returns to Today.
        back(); assertEquals("Сегодня", main.route)
        tap("Мои привычки"); assertEquals("Привычки", main.route)
        // Recreated, as after a rotation, the activity keeps its screen.
        screen.recreate(); see("На эту дату привычек нет."); assertEquals("Привычки", main.route)
        // From habits, back goes to the menu and then to Today; at the top level, back finishes
        // the activity.
        back(); assertEquals("Меню", main.route)
        back(); assertEquals("Сегодня", main.route)
        back(); assertTrue(main.isFinishing)
    }

    @Test
    fun calendarAddsEditsRepeatsAndHidesAnEvent() {
        open()
        tab("Календарь")
        see("Пн", "Вс", "Добавить событие")
        // An empty title is refused. The dialog stays open with its date, so the next submit can
        // keep that date by passing null.
        tap("Добавить событие"); submit("", "2024-01-10", "")
        rejected("Проверьте название, дату и описание")
        submit("Врач", null, "Кабинет 12")
        // "10•" marks the 10th as a day with an event.
        see("Январь 2024", "10 января", "Врач", "Кабинет 12", "10•")
        assertEquals("2024-01-10", journal().getJSONArray("events").getJSONObject(0).getString("event_date"))
        tap("Врач"); pick("Изменить"); submit("Стоматолог")
        see("Стоматолог")
        // With a weekly repeat, the 17th shows a mark and the 11th does not.
        tap("Стоматолог"); pick("Повторять"); pick("Еженедельно")
        see("17•")
        assertFalse("11•" in shown())
        // 10 January plus four weeks (17, 24, 31 January) is 7 February, so that day is marked in
        // the next month.
        tap("Месяц  ›"); see("Февраль 2024", "7•")
        TestHost.views(main.root).first { it.contentDescription == "7 февраля · есть события" }.performClick()
        see("7 февраля", "Стоматолог")
        // Hiding asks for confirmation; afterwards no day is marked and the journal's event_edits
        // hold hidden_local true.
        tap("Стоматолог"); pick("Скрыть на телефоне")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        see("Событий пока нет.")
        assertFalse(shown().any { it.endsWith("•") })
        assertTrue(journal().getJSONObject("event_edits").toString().contains("\"hidden_local\":true"))
    }

    @Test
    fun habitsMarkValueNewArchiveAndRename() {
        open()
        tab("Меню"); tap("Привычки")
        see("На эту дату привычек нет.")
        // A target of 0 is refused; the second submit changes only the target and keeps the name
        // and unit.
        tap("Добавить привычку"); submit("Вода", "0", "стакан")
        rejected("Введите название и положительную цель")
        submit(null, "8", null)
        see("○  Вода", "0.0 / 8.0 стакан")
        // A negative value is refused; 3 then shows against the target of 8.
        tap("○  Вода"); submit("-1"); rejected("Введите неотрицательное число")
        submit("3"); see("3.0 / 8.0 стакан")
        tap("Добавить привычку"); submit("Зарядка", null, null)
        see("○  Зарядка")
        // Tapping this habit marks it done for today without asking for a value.
        tap("○  Зарядка"); see("✓  Зарядка")
        val id = journal().getJSONArray("habits").getJSONObject(1).getString("id")
        // A mark is stored in habit_marks under "id|date" with the value 1.
        assertEquals(1, journal().getJSONObject("habit_marks").getInt("$id|$today"))
        // Moving past today is refused with a toast.
        tap("Позже  ›"); assertEquals("Это сегодняшний день", ShadowToast.getTextOfLatestToast())
        // An archived habit leaves the day's list but stays in the full list with an archive
        // suffix.
        tap("Активные и архив"); pick("Зарядка"); pick("В архив")
        TestHost.until { "✓  Зарядка" !in shown() }
        tap("Активные и архив"); assertEquals(listOf("Вода", "Зарядка · архив"), items())
        // Renaming keeps the habit's value for today.
        pick("Вода"); pick("Изменить название"); submit("Вода тёплая")
        see("3.0 / 8.0 стакан", "○  Вода тёплая")
    }

    @Test
    fun moodMarkShowsInTheDiaryAndOnToday() {
        open()
        tab("Меню"); tap("Самочувствие")
        see("Записей пока нет.")
        // A score of 6 is refused; 4 is accepted with the note kept.
        tap("Добавить отметку"); submit("6", "бодро", null)
        rejected("Проверьте оценку и дату")
        submit("4", null, null)
        see("Сегодня: 4 / 5 · бодро", "$today · 4 / 5   бодро")
        assertEquals(4, journal().getJSONArray("mood_marks").getJSONObject(0).getInt("score"))
        // The same mark also shows on the Today tab.
        tab("Сегодня"); see("4 / 5  бодро")
    }

    @Test
    fun medicationsAddIntakeHistoryAndCancel() {
        open()
        tab("Меню"); tap("Лекарства")
        see("Активных препаратов пока нет.")
        // An empty name is refused while the other fields keep their text.
        tap("Добавить препарат"); submit("", "200", "мг", "")
        rejected("Проверьте поля")
        submit("Магний", null, null, null)
        see("Магний", "200 мг", "Сегодня приём ещё не отмечен.")
        // The intake dialog comes prefilled with the drug's dose and unit.
        tap("Записать приём"); assertEquals(listOf("200", "мг"), fields().map { it.text.toString() })
        submit()
        see("Отметки сегодня · 1", "Отменить последнюю местную отметку")
        tap("Местная история приёма"); assertEquals(listOf("$today · Магний · 200 мг"), items())
        dialog().dismiss()
        // Cancelling the last local intake keeps it in local_intakes and marks its id in
        // cancelled_intakes; the history button then goes away.
        tap("Отменить последнюю местную отметку")
        see("Сегодня приём ещё не отмечен.")
        assertFalse("Местная история приёма" in shown())
        val intake = journal().getJSONArray("local_intakes").getJSONObject(0)
        assertTrue(journal().getJSONObject("cancelled_intakes").getBoolean(intake.getString("id")))
    }

    @Test
    fun quitKeepsAPeriodAndEpisodes() {
        open()
        tab("Меню"); tap("Отказ от курения")
        tap("Начать период")
        // A period started today has been running for 0 days.
        see("Начало $today · дней с начала: 0", "Завершить период")
        tap("Записать эпизод"); pick("Тяга"); submit("после кофе")
        see("$today · Тяга · после кофе")
        // The note given when ending the period is stored in quit_edits under the period's id.
        tap("Завершить период"); submit("держусь")
        see("Начать период")
        val period = journal().getJSONArray("local_quit").getJSONObject(0).getString("id")
        assertEquals("держусь", journal().getJSONObject("quit_edits").getJSONObject(period).getString("notes"))
    }

    @Test
    fun healthKeepsWeightStepsSleepAndReadings() {
        open()
        see("Вес пока не внесён.", "Шаги · пока нет записи")
        // "0,5" is refused while "72,5" is accepted, so a comma works as the decimal separator.
        tap("Внести вес вручную"); submit("0,5", null)
        rejected("Проверьте вес и дату")
        submit("72,5", null)
        see("Вес · 72.5 кг · ${main.formatDate(LocalDate.now())} · вручную")
        assertEquals(72.5, journal().getJSONArray("manual_weights").getJSONObject(0).getDouble("kg"), 0.0)
        // A steps value above 200000 is refused with an error on the field rather than a toast,
        // and the dialog stays open.
        tap("Внести шаги"); submit(null, "250000")
        assertTrue(dialog().isShowing); assertEquals("Допустимо от 0 до 200000", fields()[1].error)
        submit(null, "8000")
        see("Шаги: 8000 шагов · $today · вручную на телефоне")
        // Steps go to LocalHealthStore's manual_daily, not to the journal.
        val stored = LocalHealthStore.read(TestHost.app, "beta")!!.getJSONArray("manual_daily").getJSONObject(0)
        assertEquals("steps", stored.getString("metric")); assertEquals(8000, stored.getInt("value"))
        // 450 minutes show as 7 h 30 min, since 7 × 60 + 30 = 450.
        tap("Внести сон"); submit(null, "450")
        see("Сон: 7 ч 30 мин · $today · вручную на телефоне")
        // The second history button lists the sleep entry.
        tap("История", 1); assertEquals(listOf("Сон: 7 ч 30 мин · $today · вручную на телефоне"), items())
        dialog().dismiss()
        tap("Внести показание прибора"); submit("", "120/80", null)
        rejected("Проверьте название, значение и дату")
        submit("Давление", null, null)
        see("$today · Давление · 120/80")
        // Today shows the steps, sleep and weight that were just entered.
        tab("Сегодня"); see("8000", "7ч 30м", "72.5 кг")
    }

    @Test
    fun cycleKeepsPeriodsAndObservations() {
        // The profile's sex is set to female before the screen opens, so the cycle section can be
        // reached.
        open { assertTrue(TestHost.post(it, "profileUpdate", JSONObject().put("sex", "female")).has("data")) }
        tab("Меню"); tap("Цикл")
        val yesterday = LocalDate.now().minusDays(1).toString()
        // An end of yesterday, with the start left at its default, is refused; with the end left
        // empty, the period stays open.
        tap("Записать период"); submit(null, yesterday, "")
        rejected("Проверьте границы периода")
        submit(null, "", "")
        see("$today — продолжается")
        // A second period with the same start is refused.
        tap("Записать период"); submit(null, null, null)
        rejected("Период с таким началом уже есть")
        dialog().dismiss()
        // Confirming the open period with its field kept closes it on today's date.
        tap("$today — продолжается"); submit(null)
        see("$today — $today")
        tap("Записать наблюдение"); submit(null, "спазмы")
        see("$today · спазмы")
        assertEquals(1, journal().getJSONArray("local_periods").length())
    }

    @Test
    fun tarotDrawsTheDayCardAndSpreads() {
        open()
        tab("Сегодня"); tap("Таро")
        tap("Вытянуть карту дня")
        // The day's card is stored under today's date as an index into main.cards together with a
        // reversed flag, which adds a suffix to the title.
        TestHost.until { journal().optJSONObject("daily_cards")?.has(today) == true }
        val pick = journal().getJSONObject("daily_cards").getJSONObject(today)
        val card = main.cards.getJSONObject(pick.getInt("index"))
        see(card.getString("title") + if (pick.getBoolean("reversed")) " · перевёрнутая" else "")
        assertFalse("Вытянуть карту дня" in shown())
        // The meaning dialog's text starts with the card's keys.
        tap("Смысл карты"); assertTrue(message().startsWith(card.getString("keys")))
        // An empty question is refused.
        tap("Новый расклад"); submit(""); rejected("Введите вопрос до 500 знаков")
        submit("Что дальше?")
        see("Что дальше?", "Что происходит", "Что учесть", "Следующий шаг")
        tap("Новый расклад"); submit("А потом?")
        // The newest spread is the one shown; older ones are reached through the chooser.
        see("А потом?", "Выбрать расклад")
        tap("Выбрать расклад"); pick("$today · Что дальше?")
        val first = journal().getJSONArray("spreads").getJSONObject(0).getJSONArray("cards")
        // The three cards of a spread carry three different indices.
        assertEquals(3, (0 until 3).map { first.getJSONObject(it).getInt("index") }.distinct().size)
        assertTrue(message().startsWith(main.cards.getJSONObject(first.getJSONObject(0).getInt("index")).getString("title")))
    }

    @Test
    fun menuAndProfileLeadOnAndThemeComesFromPalettes() {
        open()
        // With no appearance set, the background is the voxel palette's.
        assertEquals(palettes.getValue("voxel").bg, background())
        tab("Меню")
        see("Все разделы", "Календарь", "Привычки", "Самочувствие", "Таро", "Лекарства", "Отказ от курения", "Профиль и оформление")
        // Without sex set to female there is no cycle entry, and there are no family or task
        // entries.
        assertFalse(shown().any { it == "Цикл" || it.startsWith("Семей") || it.contains("задания", true) })
        tap("Данные и Health Connect")
        assertEquals(HealthSettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Changing the appearance in the journal and then pausing and resuming moves the
        // background to the gravity palette.
        PhoneRepository.change(main, "beta") { it.put("appearance", "gravity") }
        screen.pause().resume()
        TestHost.until { background() == palettes.getValue("gravity").bg }
        tap("Профиль и оформление")
        see("Аня", "Локальная бета", "Настроить профиль")
        tap("Настроить профиль")
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MobileHomeActivity::class.java.name, next.component!!.className)
        // Profile setup starts the home with open_profile true and finishes this activity.
        assertTrue(next.getBooleanExtra("open_profile", false)); assertTrue(main.isFinishing)
    }

    @Test
    fun entriesOutsideTheirBoundsOrAfterTheSessionEndsAreNotSaved() {
        open()
        val tomorrow = LocalDate.now().plusDays(1).toString()
        // A weight of 500.1 is refused, and so is a valid weight dated tomorrow.
        tap("Внести вес вручную"); submit("500,1", null); rejected("Проверьте вес и дату")
        submit("80", tomorrow); rejected("Проверьте вес и дату")
        dialog().dismiss()
        // The sleep dialog marks a future date and 0 minutes on their fields, the minutes with the
        // range 1 to 1440.
        tap("Внести сон"); submit(tomorrow, "450"); assertEquals("Проверь дату", fields()[0].error)
        submit(today, "0"); assertEquals("Допустимо от 1 до 1440", fields()[1].error)
        dialog().dismiss()
        // A date of 1899-12-31 is refused.
        tab("Календарь"); tap("Добавить событие"); submit("Старое", "1899-12-31", ""); rejected("Проверьте название, дату и описание")
        // Once the session is locked, a valid entry closes the dialog, finishes the activity and
        // returns to the home without saving anything.
        PhoneSession.lock()
        submit(null, today, null)
        assertFalse(dialog().isShowing); assertTrue(main.isFinishing)
        assertEquals(MobileHomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(journal().has("events") || journal().has("manual_weights"))
        assertEquals(null, LocalHealthStore.read(TestHost.app, "beta"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h780dp")
    fun eachScreenDrawsItsContent() {
        // Sex is set to female as in the cycle test, so the Цикл route is among those drawn.
        open { TestHost.post(it, "profileUpdate", JSONObject().put("sex", "female")) }
        val folder = File("target/screens").apply { mkdirs() }
        for (route in listOf("Сегодня", "Календарь", "Привычки", "Самочувствие", "Лекарства", "Отказ от курения", "Здоровье", "Цикл", "Таро", "Меню", "Профиль")) {
            // Each route is switched directly and then checked as the current route.
            main.go(route); idle()
            assertEquals(route, main.route)
            val view = main.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File(folder, "$route.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Samples every 8th pixel in both directions; more than 8 distinct colours counts as
            // the screen having drawn content.
            val colours = (0 until picture.height step 8).flatMap { y -> (0 until picture.width step 8).map { picture.getPixel(it, y) } }.toSet()
            assertTrue("$route draws ${colours.size} colours", colours.size > 8)
        }
    }
}
