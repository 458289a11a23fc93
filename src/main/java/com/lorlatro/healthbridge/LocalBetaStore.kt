/*
 * Keeps the whole local beta profile (account, journal, tables, consents) as one JSON document in
 * an app-private file, sealed by PersonalArchiveStore under a device key that needs no user
 * authentication, so background work can read it with nothing open. read returns a fresh copy,
 * or an empty object on a new phone. edit reads, changes and writes under one lock, and writes
 * nothing when the change throws. Every write goes to a temporary file that is then renamed over
 * the old one, so a crash mid-write leaves the previous profile intact.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

object LocalBetaStore {
    private const val NAME = "local_beta"
    private const val SCOPE = "local_beta"

    private fun file(c: Context) = File(c.filesDir, "$NAME.sealed")

    /**
     * A record that fails to open (another device's copy, a lost key) throws the cipher's
     * GeneralSecurityException, which the profile gate looks for in the cause chain.
     */
    @Synchronized
    fun read(c: Context): JSONObject {
        val file = file(c)
        if (!file.exists()) return JSONObject()
        return JSONObject(String(
            PersonalArchiveStore.openRecord(SCOPE, NAME, file.readBytes()),
            Charsets.UTF_8
        ))
    }

    @Synchronized
    fun edit(c: Context, block: (JSONObject) -> Unit) {
        val state = read(c)
        block(state)
        replaceFile(
            file(c),
            PersonalArchiveStore.protectRecord(SCOPE, NAME, state.toString().toByteArray(Charsets.UTF_8))
        )
    }
}

/**
 * Writes bytes beside target, flushes them to disk and renames them over target in one step, so
 * readers see either the old file or the whole new one.
 */
internal fun replaceFile(target: File, bytes: ByteArray) {
    val temp = File(target.parentFile, target.name + ".tmp")
    FileOutputStream(temp).use { out ->
        out.write(bytes)
        out.fd.sync()
    }
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
