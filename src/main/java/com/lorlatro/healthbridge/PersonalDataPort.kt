/*
 * Copies a user's personal data from a remote source into a local per-profile archive, page by
 * page, and builds a snapshot summary. transfer wraps transferFrom and retries with a freshly
 * opened bundled source when the source reports a change. transferFrom reads an entry export
 * holding per-dataset counts and a revision. It then pulls each dataset in pages keyed by an after
 * cursor, stores pages and calendar images through PersonalArchiveStore, and splits context
 * sections into view pages. A shared flag allows only one transfer at a time, and the profile is
 * rechecked throughout so that a profile switch aborts the run.
 */
package com.lorlatro.healthbridge

import android.content.Context

import java.io.Closeable
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

object PersonalDataPort {
    /**
     * Page size for both remote exports and locally written view pages; the row-count check
     * expects every full page from the source to hold exactly this many rows.
     */
    const val PAGE = 500

    /**
     * Set while transferFrom runs and cleared in its finally block, so a concurrent second call
     * fails its check instead of writing to the same archive.
     */
    private val running = AtomicBoolean(false)

    interface Source {
        fun verifiedUserId(): String
        fun requireHomeAccess()
        fun export(dataset: String? = null, after: String? = null, take: Int = PAGE): JSONObject
        fun daily(userId: String): JSONObject
        fun calendarImage(owner: String, event: String, path: String): ByteArray
    }

    /**
     * A source that owns resources; transfer closes it when replacing it or when the transfer
     * ends.
     */
    interface SealedSource : Source, Closeable

    /**
     * Raised when the source returns data that no longer matches the counts or revision seen at
     * the start; transfer catches it and retries.
     */
    class SourceChanged : IllegalStateException("Источник обновился во время переноса")

    suspend fun transfer(
        context: Context,
        profile: String,
        progress: suspend (Int, Int) -> Unit
    ): JSONObject {
        val api = SupabaseApi(context)
        /**
         * The first attempt reads through api directly; source stays null until a retry opens a
         * bundled delivery.
         */
        var source: SealedSource? = null
        try {
            // When the source changes mid-transfer, retry through a fresh bundled delivery (three attempts in total).
            repeat(3) { attempt ->
                try {
                    return transferFrom(context, profile, source ?: api, progress)
                } catch (changed: SourceChanged) {
                    // A third failure escapes; earlier ones close any previous bundle and open a
                    // new one for the next attempt.
                    if (attempt == 2) throw changed
                    source?.close()
                    source = BundledDelivery.open(context, api, profile)
                }
            }
            throw SourceChanged()
        } finally {
            // Closes the last opened bundle whether the transfer returned or threw.
            source?.close()
        }
    }

    suspend fun transferFrom(
        context: Context,
        profile: String,
        source: Source,
        progress: suspend (Int, Int) -> Unit
    ): JSONObject {
        // Claims the single-run flag; the surrounding try releases it on every exit.
        check(running.compareAndSet(false, true)) { "Перенос уже выполняется" }
        try {
            val userId = source.verifiedUserId()
            val archive = PersonalArchiveStore.open(context, profile)
            val images = JSONObject()
            val state = JSONObject()
            // Every response passes through this guard: the active profile must still match, and
            // the payload must name this user as recipient before anything from it is used.
            fun owned(value: JSONObject): JSONObject {
                checkProfile(userId, profile, context)
                check(value.getString("recipient") == userId) { "Получен другой профиль" }
                return value
            }

            val entry = owned(source.export())
            val revision = entry.getString("revision")
            val counts = entry.getJSONObject("datasets")
            val cursors = state.optJSONObject("datasets") ?: JSONObject().also { state.put("datasets", it) }
            // Progress denominator; for example, counts of 1200 and 300 give 1500.
            val totalRows = counts.keys().asSequence().sumOf { counts.getJSONObject(it).getInt("count") }
            var done = 0
            progress(done, totalRows)
            for (dataset in counts.keys().asSequence().sorted()) {
                val meta = counts.getJSONObject(dataset)
                val key = meta.getString("key")
                val total = meta.getInt("count")
                // The cursor holds rows done, pages written and the last identity; a missing entry
                // starts at zero with no after value.
                val cursor = cursors.optJSONObject(dataset) ?: JSONObject().put("rows", 0).put("pages", 0)
                var rows = cursor.getInt("rows")
                var pages = cursor.getInt("pages")
                var after = cursor.optString("after").ifEmpty { null }
                check(rows in 0..total)
                while (rows < total) {
                    checkProfile(userId, profile, context)
                    val current = owned(source.export(dataset, after))
                    check(current.getString("dataset") == dataset)
                    val page = current.getJSONArray("rows")
                    // Every page except the last must be full: with total 1200 and rows 1000,
                    // exactly min(500, 200) = 200 rows are expected, and any other length raises
                    // SourceChanged.
                    check(page.length() == minOf(PAGE, total - rows)) { throw SourceChanged() }
                    val seen = HashSet<String>()
                    for (index in 0 until page.length()) {
                        val row = page.getJSONObject(index)
                        val identity = row.getString(key)
                        // Rejects a row that repeats the cursor identity or another row in the
                        // same page.
                        check(identity != after && seen.add(identity)) { "Повторная строка переноса" }
                        if (dataset == "health_measurements") rememberWeight(state, row)
                        if (dataset == "calendar_events") {
                            val image = row.optJSONObject("metadata")?.optJSONObject("media")
                            // Only calendar-media images are fetched; the media entry must point
                            // back to this event and the event must be owned by this user before
                            // the path is checked.
                            if (image != null && image.optString("bucket") == "calendar-media") {
                                val path = image.getString("path")
                                require(
                                    image.getString("entry_id") == identity &&
                                        row.getString("owner_id") == userId
                                )
                                require(validImagePath(userId, identity, path)) { "Некорректная ссылка фотографии" }
                                val bytes = source.calendarImage(userId, identity, path)
                                // Stores the bytes in the archive and records the returned digest
                                // and byte size under the event identity for the snapshot.
                                val digest = PersonalArchiveStore.image(
                                    archive,
                                    profile,
                                    identity,
                                    bytes
                                )
                                images.put(
                                    identity,
                                    JSONObject().put("sha256", digest).put("bytes", bytes.size)
                                )
                            }
                        }
                    }
                    // The page is written under its zero-based index before the cursor advances
                    // and the state is checkpointed.
                    PersonalArchiveStore.page(
                        archive,
                        profile,
                        dataset,
                        pages,
                        page.toString()
                    )
                    rows += page.length()
                    // The last row's key becomes the after cursor for the next export.
                    val last = page.getJSONObject(page.length() - 1)
                    after = last.getString(key)
                    pages++
                    cursors.put(
                        dataset,
                        cursor.put("rows", rows).put("pages", pages).put("after", after)
                    )
                    PersonalArchiveStore.checkpoint(archive, profile, state)
                    done += page.length()
                    progress(done, totalRows)
                }
                // Records the number of pages written, so the snapshot's dataset entry matches the
                // archive.
                counts.getJSONObject(dataset).put("pages", pages)
            }
            // A copy of counts, so view_ entries can be added without changing counts itself.
            val views = JSONObject(counts.toString())
            val manifestSections = owned(source.export("@context")).getJSONArray("sections")
            for (index in 0 until manifestSections.length()) {
                val section = manifestSections.getJSONObject(index)
                val key = "view_" + section.getString("name")
                // A section name must not collide with a dataset or an earlier section.
                check(!views.has(key))
                // A non-array data value is wrapped as a one-element array.
                val rows = section.get("data").let { value ->
                    if (value is JSONArray) value else JSONArray().put(value)
                }
                var pages = 0
                var offset = 0
                // Splits rows into PAGE-sized chunks: 1100 rows give pages of 500, 500 and 100,
                // leaving pages at 3; empty data writes no page and records 0.
                while (offset < rows.length()) {
                    val chunk = JSONArray()
                    for (row in offset until minOf(offset + PAGE, rows.length())) {
                        chunk.put(rows.get(row))
                    }
                    PersonalArchiveStore.page(
                        archive,
                        profile,
                        key,
                        pages,
                        chunk.toString()
                    )
                    pages++
                    offset += PAGE
                }
                views.put(
                    key,
                    JSONObject()
                        .put("label", section.getString("label"))
                        .put("count", rows.length())
                        .put("pages", pages)
                )
            }
            val daily = owned(source.daily(userId))
            // A final entry export must report the starting revision; otherwise SourceChanged
            // makes transfer retry.
            check(
                owned(source.export()).getString("revision") == revision
            ) { throw SourceChanged() }
            val result = JSONObject()
                .put("schema", "home_os.personal_snapshot.v2")
                .put("created_at", Instant.now().toString())
                .put("rows", totalRows)
                .put("verified", true)
                .put("role", entry.getString("role"))
                .put("revision", revision)
                .put("datasets", views)
                .put("images", images)
                .put("daily", daily)
            state.optJSONObject("weight")?.let { result.put("weight", it) }
            // If verification fails, the partial archive is discarded before the error propagates.
            try {
                PersonalArchiveStore.verify(archive, profile, result)
            } catch (e: Exception) {
                PersonalArchiveStore.discard(context, profile, archive)
                throw e
            }
            // The profile is checked again just before finishing, so a switch during verification
            // does not commit the archive.
            checkProfile(userId, profile, context)
            PersonalArchiveStore.finish(context, profile, archive, result)
            return result
        } finally {
            running.set(false)
        }
    }

    /**
     * Both the hash of the user id and the currently active profile must equal the profile being
     * written.
     */
    private fun checkProfile(expected: String, profile: String, context: Context) {
        check(
            SyncState.profileHash(expected) == profile && SyncState.profile(context) == profile
        ) { "Профиль изменился" }
    }

    /**
     * Accepts only owner/event/file, where owner and event equal the given ids and parse as UUIDs,
     * and file is 36 hex or dash characters plus an image extension.
     */
    fun validImagePath(owner: String, event: String, path: String): Boolean {
        val parts = path.split('/')
        return parts.size == 3 && parts[0] == owner && parts[1] == event &&
            runCatching { UUID.fromString(owner); UUID.fromString(event) }.isSuccess &&
            parts[2].matches(
                Regex("""[A-Fa-f0-9-]{36}\.(jpg|jpeg|png|webp)""", RegexOption.IGNORE_CASE)
            )
    }

    private fun rememberWeight(state: JSONObject, row: JSONObject) {
        if (row.optString("metric_code") !in setOf("weight", "weight_kg")) return
        // Uses unit_normalized unless it is blank or the text "null", falling back to unit_raw;
        // only kilograms pass the next check.
        val unit = row.optString("unit_normalized", "").takeUnless {
            it.isBlank() || it == "null"
        } ?: row.optString("unit_raw")
        if (unit !in setOf("kg", "кг")) return
        val observed = runCatching { Instant.parse(row.getString("measured_at")) }.getOrNull()
        // Skips unparsable timestamps and readings more than 60 seconds in the future.
        if (observed == null || observed > Instant.now().plusSeconds(60)) return
        // A reading counts as confirmed manual only with no import id, the verified flag set, and
        // one of the two manual metadata sources.
        val manualColumn = row.isNull("source_import_id") && row.optBoolean("verified")
        val importerSource = row.optJSONObject("metadata")?.optString("source")
        val candidates = mutableListOf(
            WeightPolicy.Candidate(
                row.optDouble("value_numeric", Double.NaN),
                observed,
                manualColumn && importerSource in setOf(
                    "home_os_manual",
                    "user_reported_manual"
                )
            )
        )
        // The previously remembered weight competes with each new row, so across all rows choose
        // sees every accepted reading in turn.
        state.optJSONObject("weight")?.let {
            candidates += WeightPolicy.Candidate(
                it.getDouble("kg"),
                Instant.parse(it.getString("measured_at")),
                it.getBoolean("confirmed_manual")
            )
        }
        // If choose returns nothing, the stored weight is left unchanged.
        WeightPolicy.choose(candidates, ZoneId.systemDefault())?.let {
            state.put(
                "weight",
                JSONObject()
                    .put("kg", it.kg)
                    .put("measured_at", it.measuredAt.toString())
                    .put("confirmed_manual", it.confirmedManual)
            )
        }
    }
}
