/*
 * Builds three MainActivity screens as extension functions that add cards and actions to the
 * current view: a month calendar with one day's events, a daily habit checklist, and a medication
 * intake journal. Each screen reads through model and writes only by passing a lambda to change,
 * which receives a JSON object and appends rows or fills maps such as event_edits, habit_marks and
 * cancelled_intakes. Navigation state lives in the activity's month, date and today fields, and
 * handlers that move date also set month to match before calling render to rebuild the screen.
 * Form callbacks return an error message for invalid input and null once the edit has been handed
 * to change.
 */
package com.lorlatro.healthbridge

import android.app.DatePickerDialog
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun MainActivity.calendarScreen() {
    hero("Календарь", "Планы на телефоне")
    // The standalone month pattern LLLL gives the Russian nominative month name, and only its
    // first character is uppercased for the card title.
    card(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru"))).replaceFirstChar { it.uppercase(Locale.ROOT) }) {
        // Moving by a month keeps the selected day but clamps it to the new month's length, so the
        // 31st of one month becomes the 29th when the next month is a 29-day February.
        paired("‹  Месяц", "Месяц  ›", this,
            { month = month.minusMonths(1); date = month.atDay(date.dayOfMonth.coerceAtMost(month.lengthOfMonth())); render() },
            { month = month.plusMonths(1); date = month.atDay(date.dayOfMonth.coerceAtMost(month.lengthOfMonth())); render() })
        action("Перейти к дате", this) {
            // DatePickerDialog numbers months from zero, so the month is shifted down by one going
            // in and up by one coming back.
            DatePickerDialog(this@calendarScreen, { _, y, m, d ->
                date = LocalDate.of(y, m + 1, d); month = YearMonth.from(date); render()
            }, date.year, date.monthValue - 1, date.dayOfMonth).show()
        }
        val week = LinearLayout(this@calendarScreen); addView(week)
        listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach {
            week.addView(label(it, 12, true, ink.muted).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, dp(32), 1f))
        }
        // The grid starts on the Monday on or before the first day of the month
        val first = month.atDay(1)
        // If the month begins on a Wednesday (dayOfWeek value 3), the grid starts two days earlier
        // on the preceding Monday.
        val start = first.minusDays((first.dayOfWeek.value - 1).toLong())
        // Events are fetched once and then tested against each of the 42 cells with model.occurs,
        // rather than calling model.eventsOn per cell.
        val events = model.events()
        // Six rows are always enough: the worst case is a 31-day month starting on Sunday, which
        // needs 6 leading cells plus 31 days, or 37 of the 42 cells.
        repeat(6) { row ->
            val line = LinearLayout(this@calendarScreen); addView(line)
            repeat(7) { column ->
                val day = start.plusDays((row * 7 + column).toLong())
                val sameMonth = YearMonth.from(day) == month
                val hasEvents = events.any { model.occurs(it, day) }
                // The label is bold for both today and the selected day, and a dot is appended
                // when any event occurs on that day.
                val button = label(day.dayOfMonth.toString() + if (hasEvents) "•" else "", 15,
                    day == today || day == date, when {
                        // Colour priority is the selected day first, then days of the shown month,
                        // with days from neighbouring months muted.
                        day == date -> ink.onAccent
                        sameMonth -> ink.text
                        else -> ink.muted
                    }).apply {
                    gravity = Gravity.CENTER
                    contentDescription = formatDate(day) + if (hasEvents) " · есть события" else ""
                    if (day == date) background = rounded(ink.accent, 8, ink.accent)
                    // Tapping a spill-over cell from a neighbouring month also switches the grid
                    // to that month.
                    isFocusable = true; setOnClickListener { date = day; month = YearMonth.from(day); render() }
                }
                line.addView(button, LinearLayout.LayoutParams(0, dp(42), 1f))
            }
        }
    }
    card(formatDate(date)) {
        val ordinary = model.eventsOn(date)
        if (ordinary.isEmpty()) note("Событий пока нет.", this)
        for (event in ordinary) {
            val title = text(event, "title").ifBlank { "Событие" }
            action(title, this) { eventDetails(event) }
            // Only the first 160 characters of a description are shown in the day card; the full
            // text is available from eventDetails.
            text(event, "description").takeIf { it.isNotBlank() }?.let { note(it.take(160), this) }
        }
        paired("Добавить событие", "К сегодня", this, { editEvent(null) },
            { date = today; month = YearMonth.from(date); render() })
    }
    // Rows of calendar_plans are not listed here, only counted, with the full list opened through
    // archive.
    val plans = model.source.rows("calendar_plans")
    if (plans.isNotEmpty()) card("Планы") {
        action("Открыть планы (${plans.size})", this) { archive("calendar_plans") }
    }
}

private fun MainActivity.editEvent(e:JSONObject?){
    // The date field starts from the event's event_date, falls back to its date field, and for a
    // new event or a blank value uses the selected day.
    val old=e?.let{ text(it,"event_date").ifBlank{text(it,"date")} }.orEmpty().ifBlank{date.toString()}
    // Validation requires a title of 1 to 250 characters, a date accepted by validDay and a
    // description of at most 3000 characters.
    form(if(e==null)"Новое событие" else "Изменить событие",listOf(
        EntryField("Название",e?.let{text(it,"title")}.orEmpty()),
        EntryField("Дата",old,dayPicker=true),
        EntryField("Описание",e?.let{text(it,"description")}.orEmpty(),multiline=true)
    )){v->val d=validDay(v[1]);if(v[0].isBlank()||v[0].length>250||d==null||v[2].length>3000)"Проверьте название, дату и описание" else{
        // A new event is appended to events, while an existing one is left untouched and its
        // changes are overlaid onto any earlier overlay stored under its id in event_edits. date
        // and month are set first so the rebuilt screen shows the event's day.
        val changes=JSONObject().put("title",v[0]).put("event_date",d.toString()).put("description",v[2]);date=d;month=YearMonth.from(d);change{db->if(e==null)PhoneRepository.append(db,"events",changes)else{val edits=mapAt(db,"event_edits");edits.put(e.getString("id"),overlay(edits.optJSONObject(e.getString("id"))?:JSONObject(),changes))}};null}
}}

private fun MainActivity.eventDetails(e:JSONObject){
    val id=text(e,"id")
    val actions=mutableListOf("Описание")
    // The photo entry appears only when the manifest's images object has a key equal to the event
    // id.
    if(model.source.manifest?.optJSONObject("images")?.has(id)==true) actions+="Фотография"
    // Editing, repetition and hiding are offered only for events without a recurrence_rule and
    // without health_data in their metadata.
    if(text(e,"recurrence_rule").isBlank()&&e.optJSONObject("metadata")?.has("health_data")!=true)
        actions+=listOf("Изменить","Повторять","Скрыть на телефоне")
    // Actions are dispatched by label rather than index because the optional entries shift
    // positions. Repeat stores the chosen index mapped to once, weekly, monthly or yearly as
    // repeat_local, and hide sets hidden_local, both inside the event's event_edits entry.
    choose(text(e,"title"),actions){ i->when(actions[i]){
        "Описание"->{ val d=text(e,"description");info(text(e,"title"),d.ifBlank{"Описание не добавлено."}) }
        "Фотография"->photoDialog(id)
        "Изменить"->editEvent(e)
        "Повторять"->choose("Повторение",listOf("Один раз","Еженедельно","Ежемесячно","Ежегодно")){ idx->change{db->mapAt(mapAt(db,"event_edits"),id).put("repeat_local",listOf("once","weekly","monthly","yearly")[idx])}}
        else->AlertDialog.Builder(this).setMessage("Скрыть это событие в локальном календаре?").setNegativeButton("Отмена",null).setPositiveButton("Скрыть"){_,_->change{db->mapAt(mapAt(db,"event_edits"),id).put("hidden_local",true)}}.show()
    } }
}

private fun MainActivity.photoDialog(id:String){
    val profile=profile?:return
    lifecycleScope.launch{
        // Loading and decoding run on the IO dispatcher, and any exception while reading or
        // decoding becomes a null image through getOrNull.
        val image=runCatching{withContext(Dispatchers.IO){
            val bytes=PersonalArchiveStore.photo(this@photoDialog,profile,id)
            // This first pass with inJustDecodeBounds only fills outWidth and outHeight, so the
            // full bitmap is not allocated before the sample size is known.
            val bounds=BitmapFactory.Options().apply{inJustDecodeBounds=true}
            BitmapFactory.decodeByteArray(bytes,0,bytes.size,bounds)
            // Halve the sample size until the longer side is at most 1700 px
            var sample=1;while(max(bounds.outWidth,bounds.outHeight)/sample>1700)sample*=2
            // For a 4000×3000 photo the loop tries 4000, 2000 and then 1000, stopping at sample 4,
            // so the bitmap is decoded at about 1000×750.
            BitmapFactory.decodeByteArray(bytes,0,bytes.size,BitmapFactory.Options().apply{inSampleSize=sample})
        }}.getOrNull()
        // Skip showing the photo if the profile changed while it was loading
        if(PhoneSession.current(this@photoDialog)!=profile)return@launch
        // A null image covers both a failed read and a decode that produced no bitmap.
        if(image==null)toast("Фотография недоступна")
        else AlertDialog.Builder(this@photoDialog).setView(ImageView(this@photoDialog).apply{adjustViewBounds=true;setImageBitmap(image)}).setPositiveButton("Закрыть",null).show()
    }
}

fun MainActivity.habitsScreen() {
    hero("Привычки", "${formatDate(date)}  /  Ежедневник")
    card("Мой день") {
        // Going forward stops at today, so no habit can be marked for a future date.
        paired("‹  Раньше", "Позже  ›", this, { date = date.minusDays(1); render() },
            { if (date < today) { date = date.plusDays(1); render() } else toast("Это сегодняшний день") })
        val due = model.habits(date)
        if (due.isEmpty()) note("На эту дату привычек нет.", this)
        for (habit in due) {
            val id = text(habit, "id")
            val version = model.habitVersion(habit, date)
            // A missing, non-finite, zero or negative target falls back to 1.0, so a plain habit
            // counts as done once its value reaches 1.
            val target = version.optDouble("target_value", 1.0).takeIf { it.isFinite() && it > 0 } ?: 1.0
            val value = model.habitValue(habit, date)
            val done = value >= target
            action((if (done) "✓  " else "○  ") + text(habit, "title"), this, primary = done) {
                // Count, duration and numeric habits, or any habit with a target above 1, ask for
                // a value. Other habits toggle between 1 and 0 on tap, based on whether the habit
                // is currently done.
                if (text(version, "tracking_type") in setOf("count", "duration", "numeric") || target > 1) {
                    val unit = text(version, "target_unit")
                    form(text(habit, "title"), listOf(EntryField("Значение · " + (if (unit.isBlank()) "ед." else unit), value.toString(), true, true))) { values ->
                        val number = values[0].replace(',', '.').toDoubleOrNull()
                        // A comma is accepted as the decimal separator and values must lie from 0
                        // to 1,000,000. Marks are keyed by the habit id and the ISO date joined
                        // with a vertical bar, so a new value for the same day replaces the old
                        // one.
                        if (number == null || !number.isFinite() || number < 0 || number > 1_000_000) "Введите неотрицательное число"
                        else { change { mapAt(it, "habit_marks").put("$id|$date", number) }; null }
                    }
                } else change { mapAt(it, "habit_marks").put("$id|$date", if (done) 0 else 1) }
            }
            // Progress such as "2.0 / 8.0 стакан" is shown only for habits with targets above 1.
            if (target > 1) note("$value / $target ${text(version, "target_unit")}", this)
        }
    }
    card("Управление") {
        action("Добавить привычку", this, primary = true) {
            // A new habit needs a title of 1 to 160 characters and a positive target. Its unit is
            // cut to 40 characters, and it starts today with status active.
            form("Новая привычка", listOf(EntryField("Название"), EntryField("Цель на день", "1", true, true), EntryField("Единица, если нужна"))) { values ->
                val target = values[1].replace(',', '.').toDoubleOrNull()
                if (values[0].isBlank() || values[0].length > 160 || target == null || !target.isFinite() || target <= 0 || target > 1_000_000)
                    "Введите название и положительную цель"
                else { change { PhoneRepository.append(it, "habits", JSONObject().put("title", values[0]).put("started_on", today.toString()).put("target_value", target).put("target_unit", values[2].take(40)).put("status", "active")) }; null }
            }
        }
        // The list draws on home_habits and habits together with the overrides kept in
        // habit_edits, so renamed and archived habits appear in their edited state.
        val habits = model.combined("home_habits", "habits", "habit_edits")
        if (habits.isNotEmpty()) action("Активные и архив", this) {
            choose("Выберите привычку", habits.map { text(it, "title") + if (text(it, "status") in setOf("closed", "archived")) " · архив" else "" }) { i ->
                val habit = habits[i]
                val isArchived = text(habit, "status") in setOf("closed", "archived")
                // Index 1 toggles between archived and active. Any other choice renames the habit,
                // and both changes are written under the habit id in habit_edits rather than into
                // the habit row itself.
                choose(text(habit, "title"), listOf("Изменить название", if (isArchived) "Вернуть из архива" else "В архив")) { action ->
                    if (action == 1) change { mapAt(mapAt(it, "habit_edits"), text(habit, "id")).put("status", if (isArchived) "active" else "archived") }
                    else form("Название", listOf(EntryField("Название", text(habit, "title")))) { values ->
                        if (values[0].isBlank() || values[0].length > 160) "Проверьте название"
                        else { change { mapAt(mapAt(it, "habit_edits"), text(habit, "id")).put("title", values[0]) }; null }
                    }
                }
            }
        }
    }
}

fun MainActivity.medicationScreen() {
    hero("Лекарства", "Личный журнал  /  ${formatDate(today)}")
    val active = model.activeMeds(today)
    if (active.isEmpty()) card("Мои препараты") {
        note("Активных препаратов пока нет.", this)
    }
    for (med in active) {
        val id = text(med, "id")
        // Only today's intakes are counted for the per-medication note and the cancel action.
        val todayIntakes = model.intakes(id, today)
        card(text(med, "name")) {
            // Blank parts among dose, unit and notes are dropped, so a medication with only a name
            // shows an empty note.
            note(listOf(text(med, "default_dose"), text(med, "dose_unit"), text(med, "notes")).filter { it.isNotBlank() }.joinToString(" "), this)
            note(if (todayIntakes.isEmpty()) "Сегодня приём ещё не отмечен." else "Отметки сегодня · ${todayIntakes.size}", this)
            action("Записать приём", this) {
                // Dose and unit are prefilled from the medication's defaults and limited to 80 and
                // 60 characters. Each accepted entry appends a taken intake stamped with the
                // current instant.
                form("Отметка приёма", listOf(EntryField("Фактически принятая доза", text(med, "default_dose")), EntryField("Единица", text(med, "dose_unit")))) { values ->
                    if (values[0].length > 80 || values[1].length > 60) "Проверьте дозу и единицу"
                    else { change { PhoneRepository.append(it, "local_intakes", JSONObject().put("medication_id", id).put("status", "taken").put("taken_at", Instant.now().toString()).put("dose", values[0]).put("dose_unit", values[1])) }; null }
                }
            }
            // Only marks recorded on this phone can be cancelled
            todayIntakes.asReversed().firstOrNull { mark -> list(model.journal, "local_intakes").any { text(it,"id")==text(mark,"id") } }?.let { mark ->
                action("Отменить последнюю местную отметку", this) {
                    // Searching today's intakes from the newest backwards picks the latest one
                    // that also exists in the journal's local_intakes. Cancelling never deletes
                    // it; its id is set true in cancelled_intakes, which the local history below
                    // filters out.
                    change { mapAt(it, "cancelled_intakes").put(text(mark,"id"), true) }
                }
            }
        }
    }
    card("Список") {
        action("Добавить препарат", this) {
            // The name must be 1 to 180 characters, with dose, unit and note capped at 80, 60 and
            // 1200. New medications start today as active.
            form("Препарат", listOf(EntryField("Название"), EntryField("Доза по вашему назначению"), EntryField("Единица"), EntryField("Заметка", multiline = true))) { values ->
                if (values[0].isBlank() || values[0].length > 180 || values[1].length > 80 || values[2].length > 60 || values[3].length > 1200) "Проверьте поля"
                else { change { PhoneRepository.append(it, "local_medications", JSONObject().put("name", values[0]).put("default_dose", values[1]).put("dose_unit", values[2]).put("notes", values[3]).put("started_on", today.toString()).put("active", true)) }; null }
            }
        }
        // The transferred history link appears only when the manifest's datasets object contains
        // medication_intakes.
        model.source.manifest?.optJSONObject("datasets")?.takeIf { it.has("medication_intakes") }?.let {
            action("Перенесённая история приёма", this) { archive("medication_intakes") }
        }
        // Local history excludes cancelled intakes and is reversed so the newest appended entries
        // come first.
        val localHistory = list(model.journal, "local_intakes").filterNot { model.journal.optJSONObject("cancelled_intakes")?.optBoolean(text(it,"id")) == true }.asReversed()
        if (localHistory.isNotEmpty()) action("Местная история приёма", this) {
            val meds = model.combined("medications", "local_medications", "med_edits")
            // Each entry's medication name is looked up by medication_id across imported, local
            // and edited medications, falling back to a generic label. The selection handler is
            // empty, so the list is only for viewing.
            choose("Приёмы на телефоне", localHistory.map { mark -> val med = meds.firstOrNull { text(it, "id") == text(mark, "medication_id") }?.let { text(it, "name") } ?: "Препарат"; "${dateOf(text(mark,"taken_at"))} · $med · ${text(mark,"dose")} ${text(mark,"dose_unit")}" }) {}
        }
    }
}
