/*
 * Reads an encrypted medical backup (.homebackup) from its first byte to its last and hands every
 * file inside it to a Sink while checking it. The header line names the owner and holds the data
 * key wrapped under the backup password and under the recovery key; either one opens it. The body
 * is a chain of numbered AES-GCM frames: a file frame, its parts, and one end frame that counts
 * the files and lists the documents. Parts reach the Sink as they are read; any wrong key, damaged
 * frame, gap or mismatch throws before verify returns, so the caller keeps the Sink's work only
 * for a backup that verified completely.
 */
package com.lorlatro.healthbridge

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * File format ("B64" is standard Base64 with padding):
 *
 * Line 1, at most 16 384 bytes of UTF-8 JSON followed by "\n":
 *   {"format":"homeos-medical-encrypted-v2","owner":"<lowercase uuid>",
 *    "vault":{"keys":[{"kdf":"pbkdf2-sha256","iterations":I,"salt":B64,"iv":B64,"key":B64}, ...]}}
 * Every keys entry wraps the same 32-byte data key: kek = PBKDF2WithHmacSHA256(secret, salt, I,
 * 256 bits); key = AES-256-GCM(kek, iv of 12 bytes, data key, aad = UTF-8 owner), the 16-byte tag
 * appended. A backup usually has one entry for its password and one for its recovery key.
 *
 * Then frames until the end of the input: a 4-byte big-endian length L (1 to 8 MiB), then L bytes
 * = iv (12 bytes) + AES-256-GCM(data key, iv, UTF-8 frame JSON, aad = frame index in decimal
 * ASCII, the first frame being "0"), tag appended. Frames in order:
 *   {"t":"file","id":"...","category":"document|original|archive|analysis",
 *    "parts":P,"size":S,"sha":"<lowercase SHA-256 hex of the file's bytes>","type":"<mime>"?}
 *   {"t":"part","n":0..P-1 in order,"data":B64 of the next slice of the file}   (P times)
 *   ... one file frame and its parts per file ...
 *   {"t":"end","files":F,"documents":["<id>", ...]}   (last; nothing may follow it)
 * An archive file is UTF-8 JSON array of rows, its id the dataset name; each document id appears
 * once as a document, and an original needs the document of the same id.
 */
object MedicalBackupVerifier {
    interface Sink {
        fun startFile(meta: JSONObject)
        fun part(number: Int, encoded: String)
        fun finishFile(meta: JSONObject, json: Any?)
    }

    class Verified(val owner: String)

    private const val FORMAT = "homeos-medical-encrypted-v2"

    /**
     * Reads the header line byte by byte so nothing past the newline is consumed.
     */
    private fun header(input: InputStream): JSONObject {
        val line = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) throw EOFException("Копия обрезана")
            if (next == '\n'.code) break
            require(line.size() < 16_384) { "Заголовок копии слишком длинный" }
            line.write(next)
        }
        return JSONObject(line.toString(Charsets.UTF_8.name()))
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
            doFinal(data)
        }

    /**
     * Tries every wrapped copy of the data key; a secret that opens none of them is wrong.
     */
    private fun unwrap(vault: JSONObject, owner: String, secret: CharArray): ByteArray {
        val keys = vault.getJSONArray("keys")
        val decoder = Base64.getDecoder()
        for (index in 0 until keys.length()) {
            val entry = keys.getJSONObject(index)
            require(entry.getString("kdf") == "pbkdf2-sha256" && entry.getInt("iterations") > 0)
            val spec = PBEKeySpec(secret, decoder.decode(entry.getString("salt")), entry.getInt("iterations"), 256)
            val kek = try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                spec.clearPassword()
            }
            try {
                return gcm(Cipher.DECRYPT_MODE, kek, decoder.decode(entry.getString("iv")), owner.toByteArray(),
                    decoder.decode(entry.getString("key"))).also { require(it.size == 32) }
            } catch (_: AEADBadTagException) {
                // This copy belongs to the other secret; the next one is tried.
            } finally {
                kek.fill(0)
            }
        }
        throw GeneralSecurityException("Неверный пароль копии или ключ восстановления")
    }

    /**
     * Null at a clean end of input, which is only allowed after the end frame.
     */
    private fun frame(input: DataInputStream, key: ByteArray, index: Int): JSONObject? {
        val first = input.read()
        if (first < 0) return null
        val length = (first shl 24) or (input.readUnsignedByte() shl 16) or (input.readUnsignedShort())
        require(length in 13..8 * 1024 * 1024) { "Повреждённый блок копии" }
        val sealed = ByteArray(length).also { input.readFully(it) }
        // The index is authenticated, so frames cannot be dropped, repeated or reordered.
        val plain = gcm(Cipher.DECRYPT_MODE, key, sealed.copyOfRange(0, 12), index.toString().toByteArray(),
            sealed.copyOfRange(12, sealed.size))
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    fun verify(input: InputStream, secret: CharArray, valid: () -> Boolean, open: (owner: String) -> Sink): Verified {
        require(secret.size in 1..256)
        val source = DataInputStream(BufferedInputStream(input))
        val head = header(source)
        require(head.getString("format") == FORMAT) { "Это не медицинская копия" }
        val owner = head.getString("owner")
        // Only the canonical lowercase form is accepted, the form registerRecovered requires.
        require(UUID.fromString(owner).toString() == owner)
        val key = unwrap(head.getJSONObject("vault"), owner, secret)
        try {
            check(valid()) { "Восстановление отменено" }
            val sink = open(owner)
            val documents = mutableSetOf<String>()
            val originals = mutableSetOf<String>()
            var files = 0
            var index = 0
            while (true) {
                check(valid()) { "Восстановление отменено" }
                val file = frame(source, key, index++) ?: throw EOFException("Копия обрезана")
                if (file.getString("t") == "end") {
                    // Every listed document arrived exactly once, and nothing follows the end.
                    val listed = file.getJSONArray("documents").let { list -> (0 until list.length()).map(list::getString) }
                    require(file.getInt("files") == files && listed.size == documents.size && listed.toSet() == documents)
                    require(documents.containsAll(originals)) { "Оригинал без документа" }
                    require(source.read() < 0) { "Лишние данные после копии" }
                    return Verified(owner)
                }
                require(file.getString("t") == "file")
                val id = file.getString("id")
                val category = file.getString("category")
                require(id.isNotEmpty() && category in setOf("document", "original", "archive", "analysis"))
                when (category) {
                    "document" -> require(documents.add(id)) { "Документ повторяется" }
                    "original" -> require(originals.add(id)) { "Оригинал повторяется" }
                }
                val parts = file.getInt("parts")
                val size = file.getLong("size")
                val sha = file.getString("sha")
                require(parts >= 0 && size >= 0)
                sink.startFile(JSONObject().put("parts", parts).put("size", size).put("sha", sha).also {
                    if (file.has("type")) it.put("type", file.getString("type"))
                })
                val digest = MessageDigest.getInstance("SHA-256")
                // Only archive pages are kept in memory, because they are parsed into rows.
                val kept = if (category == "archive") ByteArrayOutputStream() else null
                var read = 0L
                for (number in 0 until parts) {
                    check(valid()) { "Восстановление отменено" }
                    val part = frame(source, key, index++) ?: throw EOFException("Копия обрезана")
                    require(part.getString("t") == "part" && part.getInt("n") == number) { "Части файла не по порядку" }
                    val encoded = part.getString("data")
                    val bytes = Base64.getDecoder().decode(encoded)
                    read += bytes.size
                    require(read <= size) { "Файл копии длиннее заявленного" }
                    digest.update(bytes)
                    kept?.write(bytes)
                    sink.part(number, encoded)
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                require(read == size && actual == sha) { "Файл копии повреждён" }
                val json = kept?.let { JSONArray(it.toString(Charsets.UTF_8.name())) }
                sink.finishFile(JSONObject().put("id", id).put("category", category).put("hash", sha), json)
                files++
            }
        } finally {
            key.fill(0)
        }
    }
}
