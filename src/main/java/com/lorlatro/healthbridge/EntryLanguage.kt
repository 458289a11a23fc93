/*
 * Translates the entry surface between Russian and English, using Russian literals as keys into an
 * English JSON dictionary read from assets. The companion reads and stores the chosen language in
 * shared preferences. paint walks a view tree and sends each text, hint and content description
 * through translated. translated keeps a per-view record in weak maps, so later passes start again
 * from the Russian source rather than from text that was already translated. That lets paint be
 * called again after a language change to repaint in either direction.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.util.WeakHashMap

/** Entry-surface copy language, Russian or English. */
class EntryLanguage(private val context: Context) {

    companion object {
        /** Current entry-surface language; anything unrecognised reads
         *  Russian. */
        fun current(context: Context): String {
            val preferences = context.getSharedPreferences("phone_display", Context.MODE_PRIVATE)
            // "lang-beta" wins over "entry-lang"; when neither is set, the result is "ru".
            val saved = preferences.getString("lang-beta", preferences.getString("entry-lang", "ru"))
            // The null assertion holds because null is not in the set.
            return if (saved in setOf("ru", "en")) saved!! else "ru"
        }

        /** Persists an entry-surface language choice. */
        fun choose(context: Context, value: String) {
            // Any other value throws IllegalArgumentException before anything is written.
            require(value in setOf("ru", "en"))
            context.getSharedPreferences("phone_display", Context.MODE_PRIVATE)
                .edit().putString("entry-lang", value).putString("lang-beta", value).apply()
        }
    }

    /**
     * The asset is read once, when the object is built.
     */
    private val dictionary = JSONObject(
        context.assets.open("phone/entry-en.json").bufferedReader().use { it.readText() }
    )
    /**
     * Weak keys let discarded views be collected along with their records.
     */
    private val texts = WeakHashMap<View, Label>()
    private val hints = WeakHashMap<View, Label>()
    private val descriptions = WeakHashMap<View, Label>()

    /** One live label: the source string seen by the last pass, and the
     *  string painted by it. */
    private data class Label(val source: String, val painted: String)

    /** Translates one literal Russian string for the current language. */
    fun text(value: String): String =
        if (current(context) == "en") dictionary.optString(value, value) else value

    /** Resolves one surface string for the current language.
     *
     *  If the view still shows exactly what the previous pass painted,
     *  the stored source is translated again instead of the painted
     *  text; any other value is taken as a new source for the slot. */
    private fun translated(view: View, value: String, cache: WeakHashMap<View, Label>): String {
        val previous = cache[view]
        // If the source was "A" and it painted "B", a view still showing "B" is translated from
        // "A" again. This is what lets the view return to Russian.
        val source = if (previous != null && value == previous.painted) previous.source else value
        val painted = text(source)
        cache[view] = Label(source, painted)
        return painted
    }

    /** Repaints the text, hint and content description of the view and its
     *  children, skipping views tagged "entry-language". */
    fun paint(view: View) {
        if (view.tag == "entry-language") return
        when (view) {
            is EditText -> {
                val original = view.hint?.toString().orEmpty()
                val painted = translated(view, original, hints)
                if (original != painted) view.hint = painted
            }
            is TextView -> {
                val original = view.text.toString()
                val painted = translated(view, original, texts)
                if (original != painted) view.text = painted
            }
        }
        // Views without a content description are skipped.
        view.contentDescription?.toString()?.let { original ->
            val painted = translated(view, original, descriptions)
            if (original != painted) view.contentDescription = painted
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) paint(view.getChildAt(index))
        }
    }
}
