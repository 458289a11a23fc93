/*
 * Builds four MainActivity screens: tarot, family tasks and rewards, a cycle diary and a
 * quit-smoking diary. Each screen reads rows from model.source, merges them with local entries
 * from model.journal or model.familyLogs, and draws cards, notes and actions. Source rows are not
 * written here. Edits go into per-id overlay maps (task_changes, reward_changes, period_edits,
 * quit_edits), which overlay applies whenever a list is built. Every write goes through change or
 * changeFamily, and each form callback returns a message string when a check fails or null after
 * the write.
 */
package com.lorlatro.healthbridge

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws one tarot pick from a {index, reversed} object: the image, the title, the reading and an
 * optional details button. Picks whose index falls outside the 78-card deck range 0..77, or that
 * lack an index (default -1), draw nothing.
 */
private fun MainActivity.cardFace(parent: LinearLayout, pick: JSONObject, caption: String) {
    val activity = this
    val index = pick.optInt("index", -1); if (index !in 0..77) return
    val entry = activity.cards.getJSONObject(index); val reversed = pick.optBoolean("reversed")
    // The image file name pads the index to two digits, so index 7 loads card-07.webp from the
    // current theme folder. The view is full width and 240dp tall, and a reversed pick is
    // rotated 180 degrees.
    parent.addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "$caption · ${entry.text("title")}"; setImageBitmap(activity.bitmap("home/${activity.themeId}/card-${index.toString().padStart(2, '0')}.webp")); if (reversed) rotation = 180f }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(240)).apply { topMargin = activity.dp(4); bottomMargin = activity.dp(6) })
    // A reversed pick gets a suffix on its title and shows the entry's "reversed" text instead of
    // its "day" text.
    parent.addView(activity.label(entry.text("title") + if (reversed) " · перевёрнутая" else "", 19, true)); activity.note(entry.text(if (reversed) "reversed" else "day"), parent)
    // Blank fields are dropped, so the meaning button appears only when at least one of keys,
    // scene or symbol has text.
    val items = listOf(entry.text("keys"), entry.text("scene"), entry.text("symbol")).filter { it.isNotBlank() }
    if (items.isNotEmpty()) activity.action("Смысл карты", parent) { activity.info(entry.text("title"), items.joinToString("\n\n")) }
}
/**
 * Builds the tarot screen: the card of the day, a button for a new three-card spread, the latest
 * spread, a history picker and a link to the archive of carried-over cards.
 */
fun MainActivity.tarotScreen() {
    val activity = this
    activity.hero("Таро", "Карта дня и расклады")
    // dayCard returns null until a card has been drawn for today, and then the face is shown
    // instead of the card back.
    val dayCard = activity.model.dayCard(activity.today)
    activity.card("Карта дня · ${activity.formatDate(activity.today)}") { val card = this; if (dayCard != null) activity.cardFace(card, dayCard, "Карта дня") else {
        // Uses the theme's card-back image when it loads, and otherwise the bundled drawable.
        card.addView(ImageView(activity).apply { activity.bitmap("home/${activity.themeId}/back.webp")?.let { setImageBitmap(it) } ?: setImageResource(R.drawable.tarot_moon_back); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Рубашка колоды" }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(155)))
        activity.note("В колоде 78 карт. Вытянутая карта останется в журнале за этот день.", card)
        // The draw is keyed by today's ISO date and is written only when that key is absent, so
        // repeated taps on the same day keep the first card.
        activity.action("Вытянуть карту дня", card, true) { val key = activity.today.toString(); activity.change { db -> val daily = db.mapAt("daily_cards"); if (!daily.has(key)) daily.put(key, PhoneModel.cards(1).getJSONObject(0)) } }
    } }
    activity.card("Три карты") { val card = this; activity.action("Новый расклад", card) {
        // A question must be non-blank and at most 500 characters. On success one spread is
        // appended with today's date, the question and three freshly drawn picks.
        activity.form("Вопрос к картам", listOf(EntryField("О чём вы хотите поразмышлять?", multiline = true))) { value ->
            if (value[0].isBlank() || value[0].length > 500) "Введите вопрос до 500 знаков" else { activity.change { db -> PhoneRepository.append(db, "spreads", JSONObject().put("date", activity.today.toString()).put("question", value[0]).put("cards", PhoneModel.cards(3))) }; null }
        }
    } }
    // The list is reversed, so the most recently appended spread comes first and is the one shown
    // in full below.
    val spreads = activity.model.journal.list("spreads").asReversed()
    if (spreads.isNotEmpty()) {
        val spread = spreads.first()
        activity.card(spread.text("question")) { val card = this; val cards = spread.optJSONArray("cards") ?: JSONArray(); for (i in 0 until cards.length()) {
            // The first three positions get fixed role labels, and any further card falls back to
            // a generic label.
            card.addView(activity.label(listOf("Что происходит", "Что учесть", "Следующий шаг").getOrElse(i) { "Карта" }, 14, true, activity.ink.muted))
            activity.cardFace(card, cards.getJSONObject(i), "Карта ${i + 1}")
        } }
        // History is offered only when there is more than one spread, since the single spread is
        // already shown above.
        if (spreads.size > 1) activity.card("История раскладов") { val card = this; activity.action("Выбрать расклад", card) {
            activity.choose("Мои расклады", spreads.map { "${it.text("date")} · ${it.text("question")}" }) { index ->
                val spread = spreads[index]; val cards = spread.optJSONArray("cards") ?: JSONArray()
                // A pick with a missing or out-of-range index makes optJSONObject return null, and
                // mapNotNull then drops that card from the text instead of failing.
                val text = (0 until cards.length()).mapNotNull { i -> cards.optJSONObject(i)?.let { pick -> activity.cards.optJSONObject(pick.optInt("index", -1))?.let { entry -> "${entry.text("title")}\n${entry.text(if (pick.optBoolean("reversed")) "reversed" else "day")}" } } }
                activity.info(spread.text("question"), text.joinToString("\n\n"))
            }
        } }
    }
    // The archive link appears only when the source holds carried-over daily-card rows.
    if (activity.model.source.rows("tarot_daily_cards").isNotEmpty()) activity.card("Дневник") { activity.action("Перенесённые карты", this) { activity.archive("tarot_daily_cards") } }
}
/**
 * Builds the family screen in two modes. An adult with no selected profile sees a list of linked
 * child profiles. A selected profile, or a child user, sees tasks, rewards and, for adults, links
 * to the profile's datasets.
 */
fun MainActivity.familyScreen() {
    val activity = this
    // Profiles are discovered from dataset keys shaped like view_family_<id>_profile, and they are
    // sorted so the list order is stable.
    val prefixes = activity.model.source.data.keys.filter { it.startsWith("view_family_") && it.endsWith("_profile") }.sorted()
    if (!activity.model.child && activity.family == null) {
        activity.hero("Семья", "Семейные профили")
        prefixes.forEach { prefix -> activity.model.source.rows(prefix).firstOrNull()?.let { row ->
            val name = row.optJSONObject("profile")?.text("nickname")?.takeIf { it.isNotBlank() } ?: activity.model.source.manifest?.optJSONObject("datasets")?.optJSONObject(prefix)?.text("label")?.substringBefore(" · ") ?: "Ребёнок"
            activity.card(name) { val card = this; row.optJSONObject("progress")?.optInt("level", 0)?.takeIf { it > 0 }?.let { activity.note("Уровень $it", card) }
                // Selecting a profile stores its key in activity.family and re-renders, which
                // switches this function into the detail mode.
                activity.action("Открыть профиль", card, true) { activity.family = prefix; activity.render() } }
        } }
        if (prefixes.isEmpty()) activity.card("Семейный профиль") { activity.note("Связанный профиль появится после переноса.", this) }
        return
    }
    val prefix = activity.family?.takeIf { it in prefixes }
    // A stored selection that no longer matches any profile key is cleared, and the screen
    // re-renders as the list.
    if (!activity.model.child && prefix == null) { activity.family = null; activity.render(); return }
    // Dataset keys of a linked profile share its key up to the "profile" suffix.
    val base = prefix?.removeSuffix("profile").orEmpty()
    // Gives the bare id: view_family_ab12_profile becomes ab12.
    val id = prefix?.removePrefix("view_family_")?.removeSuffix("_profile").orEmpty()
    // Finds the active membership row. A child user matches by profileHash of child_id against its
    // own profile. An adult matches child_id with dashes removed against the id, so ab-12 matches
    // ab12. If no row matches, child stays blank.
    val link = activity.model.source.rows("home_family_members").firstOrNull { it.text("status") == "active" && if (activity.model.child) SyncState.profileHash(it.text("child_id")) == activity.profile else it.text("child_id").replace("-", "") == id }
    val child = link?.text("child_id").orEmpty(); val journal = activity.model.familyLogs[child] ?: JSONObject()
    val childName = prefix?.let { activity.model.source.rows(it).firstOrNull() }?.optJSONObject("profile")?.text("nickname").orEmpty()
    val adultName = activity.model.name.ifBlank { "Мой профиль" }
    val title = childName.ifBlank { adultName }
    activity.hero(if (activity.model.child) "Мои задания" else title, if (activity.model.child) "Задания и награды" else "Семейный профиль")
    // Tasks come from source and local rows for this child, with per-id changes applied. They are
    // kept only when model.period finds a period covering today.
    val tasks = (activity.model.source.rows("home_child_tasks") + journal.list("tasks")).filter { it.text("child_id") == child }.map { task -> task.overlay(journal.optJSONObject("task_changes")?.optJSONObject(task.text("id"))) }.filter { activity.model.period(it, activity.today) != null }
    activity.card("Задания") { val card = this; if (tasks.isEmpty()) activity.note("Активных заданий пока нет.", card)
        val server = activity.model.source.rows("home_child_task_occurrences").filter { it.text("child_id") == child }
        tasks.forEach { task -> val taskId = task.text("id"); val period = activity.model.period(task, activity.today) ?: return@forEach
            // Local marks are keyed by task id and period start, so each period has its own mark.
            val local = journal.optJSONObject("task_marks")?.optJSONObject("$taskId|${period.start}")
            val row = server.firstOrNull { it.text("task_id") == taskId && it.text("period_start") == period.start.toString() }
            // Count and duration tasks read progress_value. Other tracking types read
            // completed_count.
            val total = if (task.text("tracking_type") in setOf("count", "duration")) row?.optDouble("progress_value", 0.0) else row?.optInt("completed_count", 0)?.toDouble()
            // A local mark takes precedence over the server total, which takes precedence over
            // zero.
            val value = local?.optDouble("value") ?: total ?: 0.0
            val goal = if (task.text("tracking_type") in setOf("count", "duration")) task.optDouble("target_value", 1.0).takeIf { it.isFinite() && it > 0 } ?: 1.0 else period.required.toDouble()
            // With a local mark, only the value decides. Without one, a completed or done server
            // status also counts. Example: target 3, server progress 2, no mark gives not done.
            val done = local?.let { value >= goal } ?: (row?.text("status") in setOf("completed", "done") || value >= goal)
            activity.action("${if (done) "✓  " else "○  "}${task.text("title")}", card) {
                val title = "Выполнение · ${task.text("title")}"; val unit = task.text("target_unit").ifBlank { "раз" }
                // The prefill is the current value when done, or one more capped at the goal
                // (progress 2, goal 3 gives 3). Input accepts a comma as the decimal separator and
                // must be finite and within 0..100000.
                activity.form(title, listOf(EntryField("Отметка за сегодня · $unit", (if (done) value else minOf(value + 1, goal)).toString(), number = true, decimal = true))) { input ->
                    val next = input[0].replace(',', '.').toDoubleOrNull(); if (next == null || !next.isFinite() || next < 0 || next > 100000) "Проверьте значение" else { activity.changeFamily(child) { db -> db.mapAt("task_marks").put("$taskId|${period.start}", JSONObject().put("value", next).put("date", activity.today.toString()).put("child", id)) }; null }
                }
            }; activity.note(task.text("description"), card)
        } }
    // Only adults with a linked child can add or close tasks.
    if (!activity.model.child && child.isNotBlank()) activity.card("Управление заданиями") { val card = this
        // The title must be 1–180 characters and the description at most 1500. The daily goal must
        // be an integer from 1 to 10000 and is stored as both target_value and
        // required_count_per_day on a daily count task.
        activity.action("Добавить задание", card, true) { activity.form("Семейное задание", listOf(EntryField("Название"), EntryField("Описание", multiline = true), EntryField("Цель за день", "1", number = true))) { value ->
            val count = value[2].toIntOrNull(); if (value[0].isBlank() || value[0].length > 180 || value[1].length > 1500 || count == null || count !in 1..10000) "Проверьте поля задания"
            else { activity.changeFamily(child, true) { db -> PhoneRepository.append(db, "tasks", JSONObject().put("child_id", child).put("title", value[0]).put("description", value[1]).put("schedule_kind", "daily").put("status", "active").put("start_date", activity.today.toString()).put("tracking_type", "count").put("target_value", count).put("required_count_per_day", count)) }; null }
        } }
        // Closing writes status closed into the task's change overlay and does not remove the row.
        if (tasks.isNotEmpty()) activity.action("Закрыть задание", card) { activity.choose("Закрыть на этом телефоне", tasks.map { it.text("title") }) { index -> activity.changeFamily(child, true) { db -> db.mapAt("task_changes").mapAt(tasks[index].text("id")).put("status", "closed") } } }
    }
    // Rewards are sorted by the earned_at string in descending order, which is newest first for
    // ISO instants.
    val rewards = (activity.model.source.rows("home_child_rewards") + journal.list("rewards")).filter { it.text("child_id") == child }.map { it.overlay(journal.optJSONObject("reward_changes")?.optJSONObject(it.text("id"))) }.sortedByDescending { it.text("earned_at") }
    activity.card("Награды") { val card = this; if (rewards.isEmpty()) activity.note("Полученных наград пока нет.", card)
        if (!activity.model.child && child.isNotBlank()) {
            activity.action("Записать обещание", card) { activity.form("Награда", listOf(EntryField("Что вы обещаете"))) {
                if (it[0].isBlank() || it[0].length > 300) "Введите короткое описание" else { activity.changeFamily(child, true) { db -> PhoneRepository.append(db, "rewards", JSONObject().put("child_id", child).put("reward_type", "promise").put("promise_text", it[0]).put("status", "earned").put("earned_at", Instant.now().toString())) }; null }
            } }
            // Only promises that are not yet fulfilled can be marked, and marking stores the
            // status and time in reward_changes.
            val promises = rewards.filter { it.text("reward_type") == "promise" && it.text("status") != "fulfilled" }
            if (promises.isNotEmpty()) activity.action("Отметить исполненное обещание", card) { activity.choose("Какое обещание исполнено?", promises.map { it.text("promise_text") }) { index -> activity.changeFamily(child, true) { db -> db.mapAt("reward_changes").mapAt(promises[index].text("id")).put("status", "fulfilled").put("fulfilled_at", Instant.now().toString()) } } }
        }
        // Shows at most 12 rewards. take(10) keeps the date part of an ISO instant, and the label
        // falls back from promise text to badge, avatar, then XP amount.
        rewards.take(12).forEach { reward -> activity.note("${reward.text("earned_at").take(10)} · ${reward.text("promise_text").ifBlank { reward.text("badge_code") }.ifBlank { reward.text("avatar_code") }.ifBlank { "${reward.text("xp_amount")} XP" }}", card) }
        // The chooser acts as a read-only full list, because its selection callback does nothing.
        if (rewards.size > 12) activity.action("Все награды", card) { activity.choose("Награды", rewards.map { "${it.text("earned_at").take(10)} · ${it.text("promise_text").ifBlank { it.text("badge_code") }.ifBlank { it.text("avatar_code") }.ifBlank { "${it.text("xp_amount")} XP" }}" }) {} }
    }
    // Dataset keys are built from the shared base, for example view_family_ab12_labs. A link
    // appears only when the manifest count for that key is above zero.
    if (!activity.model.child && prefix != null) { activity.card("Данные · $title") { val card = this; listOf("labs" to "Анализы", "documents" to "Документы", "entries" to "Записи врача", "genetics" to "Генетические интерпретации", "coverage" to "Разбор генетики", "profile" to "Полная семейная сводка").forEach { (key, label) -> activity.model.source.manifest?.optJSONObject("datasets")?.optJSONObject("$base$key")?.optInt("count", 0)?.takeIf { it > 0 }?.let { count -> activity.action("$label · $count", card) { activity.archive("$base$key") } } } }
        // Clears the selection and re-renders to return to the profile list.
        activity.action("Все семейные профили") { activity.family = null; activity.render() } }
}
/**
 * Builds the cycle diary: source periods merged with local ones and their edits, a form to add a
 * period, end-date editing and free-text observations.
 */
fun MainActivity.cycleScreen() {
    val activity = this
    activity.hero("Цикл", "Личный дневник")
    // The sort compares start_date strings, which orders ISO dates newest first.
    val periods = (activity.model.source.rows("cycle_periods") + activity.model.journal.list("local_periods")).map { it.overlay(activity.model.journal.optJSONObject("period_edits")?.optJSONObject(it.text("id"))) }.sortedByDescending { it.text("start_date") }
    activity.card("Периоды") { val card = this; activity.action("Записать период", card, true) {
        val current = activity.today.toString(); val fields = listOf(EntryField("Дата начала", current, dayPicker = true), EntryField("Дата окончания, если известна", dayPicker = true), EntryField("Заметка", multiline = true))
        // The end date is optional. When it is given it must parse through validDay and must not
        // precede the start.
        activity.form("Период", fields) { value -> val start = activity.validDay(value[0], activity.today); val end = if (value[1].isBlank()) null else activity.validDay(value[1], activity.today)
            when { start == null || value[1].isNotBlank() && (end == null || end < start) || value[2].length > 1200 -> "Проверьте границы периода"
                // Periods are unique by start date, so a second record with the same start is
                // rejected.
                periods.any { it.text("start_date") == start.toString() } -> "Период с таким началом уже есть"
                else -> { activity.change { db -> PhoneRepository.append(db, "local_periods", JSONObject().put("start_date", start.toString()).put("end_date", end?.toString() ?: JSONObject.NULL).put("notes", value[2])) }; null } }
        }
    }
    // Lists the 30 newest periods, and a period with no end reads as ongoing. Tapping one edits
    // only its end date, through period_edits.
    periods.take(30).forEach { period -> val start = period.text("start_date"); val end = period.text("end_date").ifBlank { "продолжается" }; activity.action("$start — $end", card) {
        // The prefill is the stored end or today. The check compares ISO date strings, which
        // matches calendar order.
        activity.form("Окончание периода", listOf(EntryField("Дата окончания", period.text("end_date").ifBlank { activity.today.toString() }, dayPicker = true))) { value ->
            val end = activity.validDay(value[0], activity.today); if (end == null || end.toString() < period.text("start_date")) "Проверьте дату" else { activity.change { db -> db.mapAt("period_edits").mapAt(period.text("id")).put("end_date", end.toString()) }; null } } } } }
    activity.card("Наблюдения") { val card = this; activity.action("Записать наблюдение", card) { val current = activity.today.toString(); activity.form("Наблюдение", listOf(EntryField("Дата", current, dayPicker = true), EntryField("Что вы отметили", multiline = true))) { value ->
        val date = activity.validDay(value[0], activity.today)
        // Observations need a valid date and 1–1200 characters of text.
        if (date == null || value[1].isBlank() || value[1].length > 1200) "Проверьте дату и текст" else { activity.change { db -> PhoneRepository.append(db, "cycle_notes", JSONObject().put("date", date.toString()).put("note", value[1])) }; null } } }
        // Shows the 12 most recently appended local observations.
        activity.model.journal.list("cycle_notes").asReversed().take(12).forEach { activity.note("${it.text("date")} · ${it.text("note")}", card) }
        if (activity.model.source.rows("cycle_symptoms").isNotEmpty()) activity.action("Перенесённые наблюдения", card) { activity.archive("cycle_symptoms") } }
}
/**
 * Builds the quit-smoking diary: the open period with its day count, start and end actions, and a
 * log of cravings and uses.
 */
fun MainActivity.quitScreen() {
    val activity = this
    activity.hero("Отказ от курения", "Личный дневник")
    val sessions = (activity.model.source.rows("quit_sessions") + activity.model.journal.list("local_quit")).map { it.overlay(activity.model.journal.optJSONObject("quit_edits")?.optJSONObject(it.text("id"))) }
    // The open period is the one with no ended_at, and the latest started_at string wins when
    // there are several.
    val open = sessions.filter { it.text("ended_at").isBlank() }.maxByOrNull { it.text("started_at") }
    activity.card("Текущий период") { val card = this; if (open != null) {
        // When the start cannot be parsed, no start line is shown, but the end action still works.
        val started = runCatching { LocalDate.parse(dateOf(open.text("started_at"))) }.getOrNull()
        // The day count is clamped at zero in case the start is after today.
        started?.let { activity.note("Начало ${it} · дней с начала: ${ChronoUnit.DAYS.between(it, activity.today).coerceAtLeast(0)}", card) }
        // Ending writes the current instant and a note trimmed to 600 characters into quit_edits.
        // With no open period, the other branch appends a new local period started now.
        activity.action("Завершить период", card) { activity.form("Завершение", listOf(EntryField("Заметка, если нужна"))) { value -> activity.change { db -> db.mapAt("quit_edits").mapAt(open.text("id")).put("ended_at", Instant.now().toString()).put("notes", value[0].take(600)) }; null } }
    } else activity.action("Начать период", card, true) { activity.change { db -> PhoneRepository.append(db, "local_quit", JSONObject().put("started_at", Instant.now().toString())) } } }
    // Choice index 0 records a craving and any other index records a use. The note is trimmed to
    // 1000 characters and may be blank.
    activity.card("Журнал") { val card = this; activity.action("Записать эпизод", card) { activity.choose("Что отметить", listOf("Тяга", "Употребление")) { kind -> activity.form("Запись", listOf(EntryField("Заметка", multiline = true))) { value -> activity.change { db -> PhoneRepository.append(db, "quit_notes", JSONObject().put("date", activity.today.toString()).put("kind", if (kind == 0) "Тяга" else "Употребление").put("note", value[0].take(1000))) }; null } } }
        // Shows the 20 most recently appended log entries.
        activity.model.journal.list("quit_notes").asReversed().take(20).forEach { activity.note("${it.text("date")} · ${it.text("kind")} · ${it.text("note")}", card) }
        if (activity.model.source.rows("quit_sessions").isNotEmpty()) activity.action("История периодов", card) { activity.archive("quit_sessions") } }
}
