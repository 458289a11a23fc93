/*
 * Gathers per-day step or sleep values from several JSON snapshots (synced health rows,
 * phone-entered manual rows, account and archive daily records, edited operational rows, legacy
 * free-text metrics and cloud summaries) into one ranked list of DailyValue candidates. Every
 * source is reshaped into a JSONObject with date, value, id and recorded_at and passed through
 * candidate, which applies the shared date, whole-number and range checks. history then removes
 * equal entries and sorts them. showHistory lists that result, and addDialog validates a new
 * manual entry and appends it to local storage.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.app.DatePickerDialog
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONObject

object DailyTotals {
    /**
     * Missing data or key yields an empty list; non-object array elements are dropped by
     * mapNotNull, so positions in the result may not match array indexes.
     */
    fun rows(data: JSONObject?, key: String): List<JSONObject> {
        val array = data?.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull(array::optJSONObject)
    }

    private fun candidate(
        metric:DailyMetric,row:JSONObject,valueKey:String,
        manual:Boolean,origin:String
    ):DailyValue?{
        // Rejects rows whose ISO date is missing, unparseable or after today.
        val day=runCatching{LocalDate.parse(row.getString("date"))}.getOrNull()?:return null
        val number=row.optDouble(valueKey,Double.NaN)
        // The whole-number test also catches overflow: 3e10 converts to Int.MAX_VALUE, which
        // differs from 3e10, so it is rejected; 7500.5 fails because toInt drops the fraction,
        // while 7500.0 passes if inside metric.range.
        if(day>LocalDate.now()||!number.isFinite()||
            number!=number.toInt().toDouble()||
            number.toInt()!in metric.range)return null
        // A missing or unparseable recorded_at becomes EPOCH, so such values sort last among
        // otherwise equal entries.
        val recorded=runCatching{Instant.parse(row.getString("recorded_at"))}.
            getOrDefault(Instant.EPOCH)
        val identity=row.optString("id")
        // selected is true whenever the row carries a non-null selection field.
        return DailyValue(day,number.toInt(),manual,recorded,identity,origin,
            HealthSourcePriority.isSamsung(row),!row.isNull("selection"))
    }

    fun history(
        metric:DailyMetric,health:JSONObject?,
        archive:JSONObject?=null,beta:JSONObject?=null
    ):List<DailyValue>{
        val values=mutableListOf<DailyValue>()
        // An empty policy string counts as no policy. When a policy is set, health rows must match
        // it, non-manual account and archive rows are skipped and cloud summaries are ignored.
        val selection=health?.optJSONObject("source_policy")?.
            optString(metric.key)?.ifEmpty{null}
        rows(health,metric.key).filter{selection==null||it.optString("selection")==selection}.forEach{row->
            candidate(metric,JSONObject(row.toString()).also{
                if(!it.has("recorded_at"))
                    it.put("recorded_at",health?.optString("collected_at"))},
                metric.autoField,false,HealthSourcePriority.label(row))?.let(values::add)
        }
        // Only confirmed entries for this metric are taken, and only if beta's sync_legacy_seen
        // has no "daily/<id>" key for them.
        rows(health,"manual_daily").filter{beta?.optJSONObject("sync_legacy_seen")?.has("daily/${it.optString("id")}")!=true&&
            it.optString("metric")==metric.key&&it.optBoolean("confirmed")}.forEach{
            candidate(metric,it,"value",true,"вручную на телефоне")?.let(values::add)}
        // Each of these two sources holds at most one row per metric key.
        listOf(health?.optJSONObject("account_daily"),
            archive?.optJSONObject("daily")).forEach { source ->
            val row=source?.optJSONObject(metric.key)?:return@forEach
            val manual=row.optBoolean("manual")
            if(selection!=null&&!manual)return@forEach
            val origin=if(manual)"вручную в Home OS"else
                if(HealthSourcePriority.isSamsung(row))HealthSourcePriority.label(row)else"из базы Home OS"
            candidate(metric,row,"value",manual,origin)?.let(values::add)
        }
        val operational=if(metric==DailyMetric.STEPS)"health_measurements"else"sleep_sessions"
        val operationalRows=JSONObject()
        // Later roots override earlier ones; a null entry removes the row.
        listOf("sync_cloud","phone_tables").forEach{root->
            beta?.optJSONObject(root)?.optJSONObject(operational)
                ?.let{source->source.keys().forEach{identity->
                    if(source.isNull(identity))
                        operationalRows.remove(identity)
                    else operationalRows.put(identity,source.get(identity))}}
        }
        // Only rows tagged with one of the two manual metadata sources are used; for steps they
        // must also be verified step_count_daily measurements.
        val editedKeys=operationalRows.keys()
        while(editedKeys.hasNext()){
            val identity=editedKeys.next()
            val row=operationalRows.optJSONObject(identity)?:continue
            if(row.optJSONObject("metadata")?.optString("source")!in
                setOf("home_os_manual","user_reported_manual")||metric==DailyMetric.STEPS&&
                (row.optString("metric_code")!="step_count_daily"||!row.optBoolean("verified")))continue
            // Steps take the UTC date of measured_at. Sleep uses ended_at in the row's metadata
            // timezone, or the system zone if that is missing or invalid; an end at 19:30 local
            // counts toward the next date, and one at 07:00 stays on the same date. Any parse
            // failure skips the row.
            val day=runCatching{val instant=Instant.parse(
                row.getString(if(metric==DailyMetric.STEPS)"measured_at"
                else"ended_at"))
                if(metric==DailyMetric.STEPS)
                    return@runCatching instant.atZone(ZoneOffset.UTC).
                        toLocalDate().toString()
                val zone=runCatching{ZoneId.of(
                    row.optJSONObject("metadata")?.getString("timezone"))}.
                    getOrDefault(ZoneId.systemDefault())
                val endedAt=instant.atZone(zone)
                // Sleep ending after 18:00 belongs to the following night's date.
                (if(endedAt.toLocalTime()>LocalTime.of(18,0))endedAt.
                    toLocalDate().plusDays(1)else endedAt.toLocalDate())
                    .toString()
            }.getOrNull()?:continue
            val number=row.optDouble(if(metric==DailyMetric.STEPS)
                "value_numeric" else"sleep_minutes",Double.NaN)
            if(!number.isFinite())continue
            // The timestamp comes from a non-blank edited_at in sync_outbox, then in
            // sync_versions, then from created_at, ended_at or measured_at on the row itself.
            val recorded=beta?.optJSONObject("sync_outbox")
                ?.optJSONObject(operational)
                ?.optJSONObject(identity)?.text("edited_at")
                ?.takeIf(String::isNotBlank)
                ?: beta?.optJSONObject("sync_versions")
                    ?.optJSONObject(operational)
                    ?.optJSONObject(identity)?.text("edited_at")
                    ?.takeIf(String::isNotBlank)
                ?: row.optString(
                    "created_at",row.optString("ended_at",
                    row.optString("measured_at")))
            // A rebuilt row goes through candidate like any other, so 420.0 sleep minutes passes
            // while a fractional value is rejected.
            candidate(metric,JSONObject().put("date",day)
                .put("value",number).put("id",identity)
                .put("recorded_at",recorded),"value",true,
                "вручную на телефоне")?.let(values::add)
        }
        // The array index becomes the identity of each legacy entry.
        rows(beta,"metrics").forEachIndexed { index,row->
            legacy(metric,row,index)?.let(values::add)}
        val cloudKind=if(metric==DailyMetric.STEPS)
            "activity_daily_summaries"else operational
        // Cloud summaries are read only when no source policy is set.
        beta?.optJSONObject("sync_cloud")?.optJSONObject(cloudKind)
            ?.takeIf{selection==null}?.let{summaries->
            summaries.keys().forEach{identity->
                val row=summaries.optJSONObject(identity)?:return@forEach
                // For sleep, only Health Connect aggregate summaries count; steps summaries are
                // all read.
                if(metric==DailyMetric.SLEEP&&
                    row.optJSONObject("metadata")?.optString("source")!=
                    "health_connect_aggregate")return@forEach
                val day=if(metric==DailyMetric.STEPS)
                    row.optString("activity_date")
                else row.optJSONObject("metadata")?.optString("local_date")
                // updated_at is used only when there is no sync_versions object for this identity;
                // an object without edited_at gives an empty string, which candidate turns into
                // EPOCH.
                val recorded=beta?.optJSONObject("sync_versions")
                    ?.optJSONObject(cloudKind)?.optJSONObject(identity)
                    ?.optString("edited_at")?:row.optString("updated_at")
                val amount=row.opt(
                    if(metric==DailyMetric.STEPS)"step_count"
                    else"sleep_minutes")
                if(amount!=null)candidate(metric,JSONObject().put("date",day)
                    .put("value",amount).put("recorded_at",recorded)
                    .put("id",identity).put("metadata",
                        row.optJSONObject("metadata")),"value",false,
                    if(HealthSourcePriority.isSamsung(row))HealthSourcePriority.label(row)
                    else"из базы Home OS")?.let(values::add)
            }
        }
        // Within a day, manual, then selected, then Samsung, then later-recorded entries come
        // first, because true sorts above false when descending; id breaks the remaining ties.
        return values.distinct().sortedWith(
            compareByDescending(DailyValue::day)
                .thenByDescending(DailyValue::manual)
                .thenByDescending(DailyValue::selected)
                .thenByDescending(DailyValue::samsung)
                .thenByDescending(DailyValue::recorded)
                .thenByDescending(DailyValue::id)
        )
    }

    private fun legacy(metric:DailyMetric,row:JSONObject,index:Int):DailyValue?{
        // Name and value are trimmed and lowercased, so matching ignores case.
        val name=row.optString("name").trim().lowercase()
        val text=row.optString("value").trim().lowercase()
        val value=when(metric){
            DailyMetric.STEPS->if(name in setOf("шаги","количество шагов","steps")){
                // Space, no-break space and narrow no-break space are allowed as thousands
                // separators: "12 345 шагов" keeps digits only and gives 12345.
                Regex("""(\d+(?:[ \u00a0\u202f]\d{3})*)\s*(?:шаг(?:ов|а|и)?|steps)?""")
                    .matchEntire(text)?.groupValues?.get(1)?.
                    filter(Char::isDigit)?.toIntOrNull()
            }else null
            DailyMetric.SLEEP->if(name in setOf("сон","длительность сна",
                "продолжительность сна","sleep")){
                // A plain minutes form such as "450 мин" gives 450. Otherwise the hours form is
                // tried: "7 ч 30 мин" gives 7*60+30=450, "7 ч" gives 420, and a minutes part above
                // 59 rejects the text.
                Regex("""(\d+)\s*(?:мин\.?|минут[а-я]*|min)""")
                    .matchEntire(text)?.groupValues?.get(1)?.toIntOrNull()
                    ?: Regex("""(\d{1,2})\s*(?:ч\.?|час[а-я]*|h)(?:\s*(\d{1,2})\s*(?:мин\.?|минут[а-я]*|min))?""")
                        .matchEntire(text)?.let{
                            val minutes=it.groupValues[2].toIntOrNull()?:0
                            if(minutes<=59)it.groupValues[1].toInt()*60+minutes else null
                        }
            }else null
        } ?: return null
        // The index is padded to twelve digits, so index 3 becomes "000000000003" and string order
        // of ids follows index order.
        return candidate(metric,JSONObject()
            .put("date",row.optString("date"))
            .put("value",value)
            .put("id",index.toString().padStart(12,'0')),
            "value",true,"вручную на телефоне")
    }

    fun showHistory(activity: Activity, metric: DailyMetric, values: List<DailyValue>) {
        // The list has one line per value in the given order; the null listener means tapping an
        // item does nothing.
        AlertDialog.Builder(activity).setTitle("${metric.title} · история источников")
            .setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, values.map { it.line(metric) }), null)
            .setPositiveButton("Закрыть", null).show()
    }

    fun addDialog(activity: Activity, profile: String, metric: DailyMetric, saved: () -> Unit) {
        val date = EditText(activity).apply {
            // The field can't be focused for typing, so its text changes only through the picker,
            // which starts at today.
            hint = "Дата ГГГГ-ММ-ДД"; setText(LocalDate.now().toString()); setSingleLine(true); isFocusable = false
            setOnClickListener {
                val existing = runCatching { LocalDate.parse(text.toString()) }.getOrDefault(LocalDate.now())
                // DatePicker months are zero-based, hence the +1 here and the -1 when the picker
                // is opened.
                DatePickerDialog(activity, { _, year, month, day ->
                    setText(LocalDate.of(year, month + 1, day).toString())
                }, existing.year, existing.monthValue - 1, existing.dayOfMonth).apply {
                    // The picker cannot move past the current moment, matching the rule that
                    // future days are rejected.
                    datePicker.maxDate = System.currentTimeMillis()
                }.show()
            }
        }
        val amount = EditText(activity).apply {
            hint = if (metric == DailyMetric.SLEEP) "Длительность в минутах" else "Число шагов за день"
            inputType = InputType.TYPE_CLASS_NUMBER; setSingleLine(true)
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(32, 12, 32, 0); addView(date); addView(amount)
        }
        val dialog = AlertDialog.Builder(activity).setTitle("${metric.title} вручную")
            .setView(content).setNegativeButton("Отмена", null).setPositiveButton("Подтвердить", null).create()
        // The positive button's listener is replaced after the dialog is shown so that a
        // validation error keeps the dialog open instead of closing it.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val day = runCatching { LocalDate.parse(date.text.toString().trim()) }.getOrNull()
            val value = amount.text.toString().trim().toIntOrNull()
            // Dates before 1900 or after today flag the date field. If the active phone session no
            // longer matches profile, the dialog closes without saving.
            if (day == null || day.isAfter(LocalDate.now()) || day.year < 1900) date.error = "Проверь дату"
            else if (value == null || value !in metric.range) amount.error = "Допустимо от ${metric.range.first} до ${metric.range.last}"
            else if (PhoneSession.current(activity) != profile) dialog.dismiss()
            else {
                // The entry carries the fields history reads from manual_daily: a random id,
                // metric, value, date and confirmed=true.
                val entry = JSONObject().put("id", UUID.randomUUID().toString()).put("metric", metric.key)
                    .put("value", value).put("date", day.toString()).put("confirmed", true)
                    .put("recorded_at", Instant.now().toString())
                // If saving fails, the dialog stays open and saved is not called; only a toast
                // reports the failure.
                try {
                    LocalHealthStore.appendManual(activity, profile, entry)
                    dialog.dismiss(); saved()
                } catch (e: Exception) {
                    Toast.makeText(activity, "Не удалось сохранить запись", Toast.LENGTH_LONG).show()
                }
            }
        } }
        dialog.show()
    }
}
