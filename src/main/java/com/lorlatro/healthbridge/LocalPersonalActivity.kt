/*
 * Shows the archive of a transferred account that is kept on the phone. Without a section it lists
 * the archive's datasets and views with their row counts, and a tap opens one of them; with a
 * section it shows that dataset's rows as text, up to one page. The archive is read only while the
 * profile's session is open, and a profile without an archive gets a plain message instead.
 */
package com.lorlatro.healthbridge

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalPersonalActivity : AppCompatActivity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profile = intent.getStringExtra("profile")
        val section = intent.getStringExtra("section")
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        setContentView(ScrollView(this).apply { addView(list) })
        // Archive rows are personal data: they are shown only to the open session of this profile.
        if (profile == null || PhoneSession.current(this) != profile) {
            line("Профиль закрыт. Откройте его снова, чтобы посмотреть архив.")
            return
        }
        line("Загрузка архива…")
        lifecycleScope.launch {
            // Opening the manifest and reading pages decrypts files, so it runs off the main thread.
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    PersonalArchiveStore.reader(this@LocalPersonalActivity, profile)?.let { reader ->
                        reader to section?.takeIf { reader.datasets.has(it) }?.let { name ->
                            val rows = mutableListOf<String>()
                            reader.forEachRow(name) { row -> rows += row.toString(2); rows.size < PersonalDataPort.PAGE }
                            rows
                        }
                    }
                }
            }
            list.removeAllViews()
            val (reader, rows) = loaded.getOrElse {
                line("Архив этого профиля не удалось открыть на телефоне.")
                return@launch
            } ?: run {
                line("Архив этого профиля на телефоне не найден. Перенесите данные в настройках, чтобы просматривать их здесь.")
                return@launch
            }
            when {
                section == null -> contents(profile, reader)
                rows == null -> line("Раздел «$section» в архиве не найден.")
                else -> {
                    val meta = reader.datasets.getJSONObject(section)
                    line(title(section, meta), 20f)
                    line("Записей: ${meta.optInt("count")}")
                    if (meta.optInt("count") > rows.size) line("Показаны первые ${rows.size}.")
                    rows.forEach { line(it, 13f) }
                }
            }
        }
    }

    /** Lists every dataset and view; a tap opens this screen again at that section. */
    private fun contents(profile: String, reader: PersonalArchiveStore.Reader) {
        line("Архив профиля", 20f)
        line("Перенесён: ${reader.manifest.text("created_at")} · строк: ${reader.manifest.optInt("rows")}")
        reader.datasets.keys().asSequence().sorted().forEach { name ->
            val meta = reader.datasets.getJSONObject(name)
            line("${title(name, meta)} · ${meta.optInt("count")}").setOnClickListener {
                startActivity(Intent(this, LocalPersonalActivity::class.java).putExtra("profile", profile).putExtra("section", name))
            }
        }
    }

    /** Views carry a label from the transfer; datasets show their table name. */
    private fun title(name: String, meta: JSONObject) = meta.text("label").ifBlank { name }

    private fun line(value: String, size: Float = 16f) = TextView(this).apply {
        text = value
        textSize = size
        setPadding(0, 12, 0, 12)
        list.addView(this)
    }
}
