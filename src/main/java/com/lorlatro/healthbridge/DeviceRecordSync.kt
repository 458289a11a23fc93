/*
 * Keeps one profile's health records in step between the phone's local journal and a remote sync
 * service. run drives a full cycle: it ensures a recovery point, marks the status as syncing,
 * calls prepare, pulls changed device-sync datasets page by page, repairs the sleep queue, pushes
 * pending outbox entries, pulls again, then pulls read-only export datasets and writes a final
 * status. Each pull fetches heads twice and drops any dataset whose head moved in between, setting
 * deferredPull so the status stays pending. Both public methods are synchronized, so cycles on one
 * instance never overlap.
 */
package com.lorlatro.healthbridge

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

class DeviceRecordSync(
    private val context: Context,
    private val profile: String,
    private val identity: JSONObject,
    private val prepare: () -> Unit,
    private val invalidate: () -> Unit
) {
    /**
     * getString throws when identity has no "id", so construction fails rather than syncing for an
     * unknown user.
     */
    private val user = identity.getString("id")
    private val api = SupabaseApi(TokenStore(context))
    /**
     * Reset at the start of run and set when a dataset changed remotely mid-pull; while true the
     * final status can't be "synced".
     */
    private var deferredPull = false
    private fun guard() {
        check(false)
    }

    private fun change(fn: (JSONObject) -> Unit) {
        guard()
        PhoneRepository.changeFromSync(context, profile, fn)
    }

    /**
     * Returns a fresh snapshot on every call, which is why run re-reads after each write instead
     * of reusing one.
     */
    private fun read() = PersonalArchiveStore.journalSnapshot(context, profile).data

    private fun outbound(db: JSONObject) = DeviceSyncJournal.pending(db)

    private fun heads(): JSONObject {
        val value = api.deviceSync(user, "home_device_sync_heads_v1").getJSONObject("heads")
        guard()
        return value
    }

    /**
     * pending counts every outbox entry and conflicts only the flagged ones; last_success is
     * stamped only for "synced".
     */
    private fun status(value: String, errors: JSONArray = JSONArray()): JSONObject {
        guard()
        var result = JSONObject()
        PersonalArchiveStore.changeLocalJournal(context, profile) { db ->
            result = db.mapAt("device_sync")
                .put("status", value).put("enabled", true)
                .put("pending", outbound(db).size)
                .put("conflicts", outbound(db).count { it.optBoolean("conflict") })
                .put("medical", "personal_cloud")
                .put("categories", JSONArray(DeviceSyncJournal.tables))
                .put("errors", errors)
            if (value == "synced") result.put("last_success", Instant.now().toString())
            // Returns a copy, so the caller's later put("changed") lands on the copy and not on
            // the journal's stored map.
            result = JSONObject(result.toString())
        }
        return result
    }

    /**
     * Returns true only when some committed dataset's rows differ from the cached ones.
     */
    private fun pull(): Boolean {
        val remote = heads()
        val local = read()
        val current = local.optJSONObject("sync_heads") ?: JSONObject()
        val versions = linkedMapOf<String, Pair<JSONObject, JSONObject>>()
        DeviceSyncJournal.tables.forEach { dataset ->
            val head = remote.optString(dataset, "empty")
            val hasLocal = local.optJSONObject("sync_cloud")?.has(dataset) == true
            if (current.optString(dataset) == head && hasLocal) return@forEach
            val rows = JSONObject()
            val datasetVersions = JSONObject()
            // Keyset paging: after holds the last key seen and each page asks for 150 items.
            var after = ""
            var total = 0
            while (true) {
                guard()
                val page = api.deviceSync(user, "home_device_sync_page_v1",
                    JSONObject().put("p_dataset", dataset).put("p_after", after).put("p_take", 150))
                guard()
                val items = page.getJSONArray("items")
                repeat(items.length()) { index ->
                    val item = items.getJSONObject(index)
                    val key = item.getString("key")
                    item.optJSONObject("row")
                        ?.takeIf { item.optBoolean("visible") }?.let { rows.put(key, it) }
                    datasetVersions.put(key, JSONObject()
                        .put("edited_at", item.get("edited_at"))
                        .put("deleted", item.optBoolean("deleted")))
                    after = key
                    check(++total < 100_000)
                }
                // A page shorter than 150 is the last one.
                if (items.length() < 150) break
            }
            versions[dataset] = rows to datasetVersions
        }
        if (versions.isEmpty()) return false
        // Heads are fetched again to confirm that nothing changed during paging.
        val confirmed = heads()
        var changed = false
        change { db ->
            versions.forEach { (dataset, data) ->
                val (rows, datasetVersions) = data
                // For example, first head "a" and confirmed head "b": the dataset is not stored,
                // its old head stays, and the next run fetches it again.
                if (remote.optString(dataset, "empty") != confirmed.optString(dataset, "empty")) {
                    deferredPull = true; return@forEach
                }
                if (!DeviceSyncJournal.sameRows(
                        db.optJSONObject("sync_cloud")?.optJSONObject(dataset), rows)) changed = true
                db.mapAt("sync_cloud").put(dataset, rows)
                db.mapAt("sync_versions").put(dataset, datasetVersions)
                db.mapAt("sync_heads").put(dataset, confirmed.optString(dataset, "empty"))
            }
        }
        // Called after any committed pull, even when no rows differed.
        invalidate()
        return changed
    }

    private fun pullReadModels(): Boolean {
        // Export datasets are the archive tables minus the device-sync tables and quit_campaign,
        // plus view_experience.
        val datasets = PhoneMedicalData.archiveTables -
            DeviceSyncJournal.tables.toSet() - setOf("quit_campaign") +
            setOf("view_experience")
        // A call with no dataset returns the catalog of per-dataset heads, and its recipient must
        // match this user.
        val first = api.export(null, null, PersonalDataPort.PAGE)
        guard()
        check(first.text("recipient") == user)
        val catalog = first.getJSONObject("catalog")
        val local = read()
        val pages = linkedMapOf<String, Pair<JSONObject, JSONObject>>()
        datasets.forEach { dataset ->
            val heads = catalog.optJSONObject(dataset) ?: return@forEach
            val stored = local.optJSONObject("sync_read_heads")?.optJSONObject(dataset)
            if (TerritorySyncPolicy.same(heads, stored)) return@forEach
            // The catalog names the key field for each dataset, and rows are cached under that
            // field's value.
            val keyName = heads.getString("key")
            val rows = JSONObject()
            // null asks for the first page; later pages start after the last key of the previous
            // 500-row page.
            var after: String? = null
            while (true) {
                val body = api.export(dataset, after, PersonalDataPort.PAGE)
                guard()
                check(body.text("recipient") == user && body.text("dataset") == dataset)
                val page = body.getJSONArray("rows")
                repeat(page.length()) { index ->
                    val row = page.getJSONObject(index)
                    rows.put(row.getString(keyName), row)
                }
                if (page.length() < PersonalDataPort.PAGE) break
                val next = page.getJSONObject(page.length() - 1).getString(keyName)
                // Stop when paging makes no progress or the dataset grows too large
                check(next != after && rows.length() < 100_000)
                after = next
            }
            pages[dataset] = rows to heads
        }
        if (pages.isEmpty()) return false
        val confirmation = api.export(null, null, PersonalDataPort.PAGE)
        guard()
        check(confirmation.text("recipient") == user)
        var changed = false
        change { db ->
            pages.forEach { (dataset, pair) ->
                val (rows, heads) = pair
                val confirmed = confirmation.getJSONObject("catalog").optJSONObject(dataset)
                // Same rule as pull: heads that moved since the first catalog defer the dataset to
                // a later run.
                if (!TerritorySyncPolicy.same(heads, confirmed)) {
                    deferredPull = true; return@forEach
                }
                changed = changed || !DeviceSyncJournal.sameRows(
                    db.optJSONObject("sync_cloud")?.optJSONObject(dataset), rows)
                db.mapAt("sync_cloud").put(dataset, rows)
                db.mapAt("sync_read_heads").put(dataset, heads)
            }
        }
        // Unlike pull, this invalidates only when rows actually changed.
        if (changed) invalidate()
        return changed
    }

    /**
     * Records an offline status without pulling or pushing anything.
     */
    @Synchronized fun offline(): JSONObject {
        guard()
        PhoneRecoveryPoint.ensure(context, profile, user)
        prepare()
        guard()
        return status("offline")
    }

    @Synchronized fun run(): JSONObject {
        guard()
        val errors = JSONArray()
        var changed = false
        deferredPull = false
        return try {
            PhoneRecoveryPoint.ensure(context, profile, user)
            status("syncing")
            prepare()
            guard()
            changed = pull()
            var recovered = 0
            // A positive repair count counts as a local change.
            change { recovered = DeviceAutoRecord.repairSleepQueue(it, user) }
            if (recovered > 0) { invalidate(); changed = true }
            // Writes first in dataset order, then deletions in reverse dataset order
            outbound(read()).sortedWith(
                compareBy<JSONObject> { it.isNull("after") }
                    .thenBy {
                        val index = DeviceSyncJournal.tables.indexOf(it.getString("dataset"))
                        // With tables [A, B, C], a write to B sorts as (false, 1), and deletions
                        // from C and A sort as (true, -2) and (true, 0), so writes go first and
                        // C's deletion runs before A's.
                        if (it.isNull("after")) -index else index
                    }
            ).map { it.getString("dataset") to it.getString("key") }
                .forEach { (dataset, storedKey) ->
                    guard()
                    // Re-read per entry because an earlier acknowledgement may have removed it; a
                    // missing entry is skipped.
                    val stored = read().optJSONObject("sync_outbox")
                        ?.optJSONObject(dataset)?.optJSONObject(storedKey)
                        ?: return@forEach
                    // Flagged conflicts are not resent; they keep the status at "attention".
                    if (stored.optBoolean("conflict")) return@forEach
                    try {
                        // Fields missing from the wire payload are sent as JSON null.
                        val wire = DeviceSyncJournal.wire(read(), stored)
                        val response = api.deviceSync(user, "home_device_sync_write_v1",
                            JSONObject().put("p_dataset", dataset).put("p_key", wire.getString("key"))
                                .put("p_before", wire.opt("before") ?: JSONObject.NULL)
                                .put("p_row", wire.opt("after") ?: JSONObject.NULL)
                                .put("p_edited_at", wire.opt("edited_at") ?: JSONObject.NULL))
                        guard()
                        // This counts as a change only when the entry is acknowledged and the
                        // server's row differs from the one sent.
                        change { db ->
                            if (DeviceSyncJournal.acknowledge(db, stored, response) &&
                                !DeviceSyncJournal.sameRecord(
                                    stored.optJSONObject("after"),
                                    response.optJSONObject("row"))) changed = true
                        }
                        if (response.text("status") == "conflict") errors.put(
                            JSONObject().put("dataset", dataset).put("reason", "conflict")
                        )
                    } catch (error: Exception) {
                        guard()
                        errors.put(JSONObject().put("dataset", dataset)
                            .put("reason", if (error is HttpStatusException)
                                "http_${error.statusCode}" else "connection"))
                    }
                }
            // A second pull picks up rows the server changed while accepting the writes.
            changed = pull() || changed
            changed = pullReadModels() || changed
            if (changed) invalidate()
            val left = outbound(read())
            // Precedence: errors or open conflicts give "attention", an empty outbox with nothing
            // deferred gives "synced", and anything else gives "pending".
            status(
                when {
                    errors.length() > 0 -> "attention"
                    left.any { it.optBoolean("conflict") } -> "attention"
                    left.isEmpty() && !deferredPull -> "synced"
                    else -> "pending"
                },
                errors
            ).put("changed", changed)
        } catch (error: Exception) {
            guard()
            // A failure outside the per-entry handling appends its code to the errors already
            // collected.
            status(DeviceSyncFailure.kind(error), errors.put(
                JSONObject().put("reason", DeviceSyncFailure.code(error)))
            ).put("changed", changed)
        }
    }

}
