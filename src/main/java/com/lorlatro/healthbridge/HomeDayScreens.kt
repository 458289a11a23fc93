/*
 * Builds the home, menu, profile, health and mood screens as MainActivity extensions, each a hero
 * header followed by cards of notes and action buttons. The screens read everything from model and
 * write new records through form and change: form collects field values and runs a check that
 * returns an error text or null, and on success change appends a JSON record to a journal list
 * through PhoneRepository. Navigation goes through go with a section title, settings with an
 * optional mode, and archive with an optional dataset name.
 */
package com.lorlatro.healthbridge

import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject

/**
 * Summary of today: latest metrics, today's events, habit progress, active medications and mood,
 * each card linking to its full section.
 */
internal fun MainActivity.todayScreen() {
    hero(if (model.name.isBlank()) "Сегодня" else "Сегодня, ${model.name}", "${formatDate(today)}   ·   HOME OS")
    card("День в цифрах") { c ->
        val row = LinearLayout(this); c.addView(row)
        val steps = model.metric(DailyMetric.STEPS).firstOrNull()
        val sleep = model.metric(DailyMetric.SLEEP).firstOrNull()
        val weight = model.weight()
        // Each triple becomes one column, and width 0 with weight 1 splits the row into three
        // equal parts. Sleep is split into hours and minutes, so 450 shows as "7ч 30м". A missing
        // value shows "—", and the date line is skipped when the date is null.
        listOf(
            Triple("Шаги", steps?.value?.toString(), steps?.day),
            Triple("Сон", sleep?.let { "${it.value / 60}ч ${it.value % 60}м" }, sleep?.day),
            Triple("Вес", weight?.let { "${it.kg} кг" }, weight?.measuredAt?.atZone(ZoneId.systemDefault())?.toLocalDate())
        ).forEach { (title, value, date) ->
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(3), dp(6), dp(2), dp(6))
                addView(label(title, 13, color = ink.muted)); addView(label(value ?: "—", 18, true))
                date?.let { addView(label(formatDate(it), 11, color = ink.muted)) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        action("Здоровье и записи", c) { go("Здоровье") }
    }
    card("Планы на сегодня") { c ->
        val events = model.eventsOn(today)
        if (events.isEmpty()) note("Событий пока нет.", c)
        else events.forEach { note("• ${it.text("title")}", c) }
        // Sets date and month before navigating so the calendar opens on today rather than on a
        // previously viewed day.
        action("Открыть календарь", c) { date = today; month = YearMonth.from(date); go("Календарь") }
    }
    card("Привычки") { c ->
        val habits = model.habits(today)
        // A habit counts as done when today's value reaches its target. The target defaults to 1.0
        // and is raised to at least 1.0, so a target of 0.5 with a value of 0.7 is still not done.
        val done = habits.count {
            model.habitValue(it, today) >= model.habitVersion(it, today).optDouble("target_value", 1.0).coerceAtLeast(1.0)
        }
        // With no habits a prompt replaces the "0 из 0" count.
        note(if (habits.isEmpty()) "Можно начать с одной небольшой привычки." else "Выполнено $done из ${habits.size}", c)
        action("Мои привычки", c) { go("Привычки") }
    }
    // The card appears only when the medications module is enabled.
    if (model.hasModule("medications")) card("Лекарства") { c ->
        val active = model.activeMeds(today)
        note(if (active.isEmpty()) "Активных записей пока нет." else active.joinToString(", ") { it.text("name") }, c)
        action("Журнал приёма", c) { go("Лекарства") }
    }
    card("Самочувствие") { c ->
        val mood = model.mood(today)
        note(mood?.let { "${it.optInt("score")} / 5  ${it.text("note")}" } ?: "Сегодня ещё нет отметки.", c)
        action("Отметить самочувствие", c) { go("Самочувствие") }
    }
    card("Карта дня") { c -> action("Таро", c) { go("Таро") } }
}

/**
 * A note plus an emphasised button that opens settings in transfer mode.
 */
private fun MainActivity.transferCard(container: LinearLayout) {
    note("Перенесите календарь, медицинскую историю и семейные разделы в это приложение.", container)
    action("Перенести на телефон", container, true) { settings("transfer") }
}

/**
 * Lists every section, adding medication, cycle, quit and tasks entries only for enabled modules.
 */
internal fun MainActivity.menuScreen() {
    hero("Все разделы", "HOME OS  /  На этом телефоне")
    // Each label is also the go target, so the button text must match the section title.
    card("Ежедневник") { c -> listOf("Календарь", "Привычки", "Самочувствие", "Таро").forEach { label -> action(label, c) { go(label) } } }
    card("Здоровье") { c ->
        action("Показатели и медицинская история", c) { go("Здоровье") }
        listOf("medications" to "Лекарства", "cycle" to "Цикл", "quit" to "Отказ от курения").forEach { (slug, label) ->
            if (model.hasModule(slug)) action(label, c) { go(label) }
        }
    }
    // Child profiles see their tasks and adults see family profiles. family is cleared first so
    // the section opens at its top level.
    if (model.hasModule("tasks")) card(if (model.child) "Мои задания" else "Семья") { c ->
        action(if (model.child) "Задания и награды" else "Семейные профили", c) { family = null; go(if (model.child) "Задания" else "Семья") }
    }
    card("Личное") { c ->
        action("Профиль и оформление", c) { go("Профиль") }
        action("Данные и Health Connect", c) { settings() }
    }
}

/**
 * The level comes from the first view_experience row's profile, falling back to the source's own
 * record. The note is shown only when the level is above zero.
 */
internal fun MainActivity.profileScreen() {
    hero(model.name.ifBlank { "Мой профиль" }, "Локальная бета")
    card("Профиль") { c ->
        val experience = model.source.rows("view_experience").firstOrNull()
        val level = experience?.optJSONObject("profile")?.optInt("level", 0) ?: model.source.me.optInt("level", 0)
        if (level > 0) note("Уровень $level · ${experience?.optJSONObject("profile")?.optInt("total_xp", 0) ?: 0} опыта", c)
        // Opens MobileHomeActivity with the open_profile flag and finishes this activity, so back
        // does not return here.
        action("Настроить профиль", c) { startActivity(Intent(this, MobileHomeActivity::class.java).putExtra("open_profile", true)); finish() }
    }
    card("Данные") { c ->
        action("Настройки сбора и переноса", c) { settings() }
        if (model.source.manifest != null) action("Вся перенесённая история", c) { archive() }
    }
}

/**
 * Opens settings in switch mode.
 */
private fun MainActivity.switchProfile() {
    settings("switch")
}

/**
 * Locks the session before reloading, so the rebuilt screens start from the locked state.
 */
private fun MainActivity.lockAndReload() {
    PhoneSession.lock()
    reload()
}

/**
 * Weight, daily metrics, manually entered device readings and, when a manifest exists, links into
 * the transferred medical archive.
 */
internal fun MainActivity.healthScreen() {
    hero("Здоровье", "Показатели и история")
    card("Мои измерения") { c ->
        val weight = model.weight()
        note(weight?.let { "Вес · ${it.kg} кг · ${formatDate(it.measuredAt.atZone(ZoneId.systemDefault()).toLocalDate())} · ${if (it.confirmedManual) "вручную" else "из источника"}" }
            ?: "Вес пока не внесён.", c)
        action("Внести вес вручную", c) {
            val fields = listOf(
                EntryField("Вес, кг", number = true, decimal = true), EntryField("Дата", today.toString(), dayPicker = true)
            )
            form("Вес", fields) { values ->
                val kg = values[0].replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in 1.0..500.0 }
                val day = validDay(values[1], today)
                // A non-null string is returned as the error and null means success. measured_at
                // joins the chosen day with the current time of day in the system zone.
                if (kg == null || day == null) "Проверьте вес и дату"
                else { val measured = day.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant(); change { PhoneRepository.append(it, "manual_weights", JSONObject().put("kg", kg).put("date", day.toString()).put("measured_at", measured.toString()).put("confirmed", true)) }; null }
            }
        }
        for (type in DailyMetric.values()) {
            val reports = model.metric(type)
            note(reports.firstOrNull()?.line(type) ?: "${type.title} · пока нет записи", c)
            // Without a profile this leaves the whole card, so only the first metric's summary
            // line is drawn.
            val activeProfile = profile ?: return@card
            // STEPS gets the steps label and every other metric gets the sleep label. After adding
            // a value the screen is reloaded.
            paired(if (type == DailyMetric.STEPS) "Внести шаги" else "Внести сон", "История", c,
                { DailyTotals.addDialog(this, activeProfile, type) { reload() } },
                { if (reports.isEmpty()) toast("Записей пока нет") else DailyTotals.showHistory(this, type, reports) })
        }
    }
    card("Данные приборов") { c ->
        note("Давление, пульс, глюкоза и другие показатели вносятся вручную.", c)
        action("Внести показание прибора", c, true) {
            val fields = listOf(
                EntryField("Показатель"), EntryField("Значение и единица"),
                EntryField("Дата", today.toString(), dayPicker = true)
            )
            form("Показание прибора", fields) { values ->
                val day = validDay(values[2], today)
                // Name must be 1 to 120 characters, value 1 to 200, and the date must pass
                // validDay.
                if (values[0].isBlank() || values[0].length > 120 || values[1].isBlank() || values[1].length > 200 || day == null) "Проверьте название, значение и дату"
                else { change { PhoneRepository.append(it, "metrics", JSONObject().put("name", values[0]).put("value", values[1]).put("date", day.toString())) }; null }
            }
        }
        // Dates are stored as ISO strings from LocalDate, so sorting the text descending puts the
        // newest first.
        val metrics = list(model.journal, "metrics").sortedByDescending { it.text("date") }
        metrics.take(5).forEach { note("${it.text("date")} · ${it.text("name")} · ${it.text("value")}", c) }
        // Only the five newest entries are shown inline. The button lists every entry once there
        // are more than five.
        if (metrics.size > 5) action("Все ручные записи (${metrics.size})", c) { chooseManualEntries(metrics) }
    }
    if (model.source.manifest != null) card("Медицинская история") { c ->
        val datasets = model.source.manifest?.optJSONObject("datasets") ?: JSONObject()
        // A dataset button is added only when its manifest count is above zero.
        listOf(
            "lab_results" to "Анализы", "medical_documents" to "Документы",
            "medical_entries" to "Записи врача", "analysis_insights" to "Наблюдения движка",
            "analysis_hypotheses" to "Гипотезы движка", "view_genetic_coverage" to "Разбор генетики",
            "genetic_interpretations" to "Генетические интерпретации",
            "health_measurements" to "История измерений"
        ).forEach { (dataset, label) ->
            if ((datasets.optJSONObject(dataset)?.optInt("count") ?: 0) > 0) action(label, c) { archive(dataset) }
        }
        action("Все разделы истории", c) { archive() }
    }
    card("Данные с телефона") { c -> action("Настроить Health Connect", c) { settings() } }
}

/**
 * Shows all manual entries in one list, labelled the same way as the inline notes.
 */
private fun MainActivity.chooseManualEntries(entries: List<JSONObject>) {
    val labels = entries.map { "${it.text("date")} · ${it.text("name")} · ${it.text("value")}" }
    choose("Ручные записи", labels) { }
}

internal fun MainActivity.moodScreen() {
    hero("Самочувствие", "Дневник")
    card("Отметка дня") { c ->
        model.mood(today)?.let { note("Сегодня: ${it.optInt("score")} / 5 · ${it.text("note")}", c) }
        action("Добавить отметку", c, true) {
            val fields = listOf(EntryField("Оценка от 1 до 5", number = true), EntryField("Заметка", multiline = true), EntryField("Дата", today.toString(), dayPicker = true))
            form("Самочувствие", fields) { values ->
                val score = values[0].toIntOrNull(); val day = validDay(values[2], today)
                // A non-numeric score is null and fails the 1..5 check. Notes are limited to 1000
                // characters.
                if (score !in 1..5 || day == null || values[1].length > 1000) "Проверьте оценку и дату"
                else { change { PhoneRepository.append(it, "mood_marks", JSONObject().put("date", day.toString()).put("score", score).put("note", values[1])) }; null }
            }
        }
    }
    card("Последние отметки") { c ->
        val marks = (model.source.rows("home_daily_mood") + list(model.journal, "mood_marks"))
            .sortedByDescending { it.text("date").ifBlank { it.text("mood_date") } }
        if (marks.isEmpty()) note("Записей пока нет.", c)
        // At most 30 marks are listed, newest first.
        marks.take(30).forEach { note("${it.text("date").ifBlank { it.text("mood_date") }} · ${it.optInt("score")} / 5   ${it.text("note")}", c) }
    }
}
