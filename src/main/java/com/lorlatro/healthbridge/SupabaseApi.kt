/*
 * Talks JSON over HTTPS to the account service: sign-in, the personal data export used by the
 * transfer, daily totals, calendar images, device record sync and the mobile read and family
 * write calls. The address comes from TokenStore's base_url setting and every call but sign-in
 * carries the stored access token as a bearer token. A missing address or account and any network
 * failure throw IOException; a non-2xx answer throws HttpStatusException with its body, which
 * DeviceSyncFailure sorts into categories. Constructing it does no I/O.
 */
package com.lorlatro.healthbridge

import android.content.Context
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.json.JSONTokener

class SupabaseApi(private val tokens: TokenStore) : PersonalDataPort.Source {
    constructor(context: Context) : this(TokenStore(context))

    /** Stores the returned tokens and gives back the access token. */
    fun signIn(login: String, secret: String): String {
        val reply = json(request("POST", "auth/sign-in", JSONObject().put("login", login).put("secret", secret), false))
        val signedIn = AuthTokens(
            reply.getString("access_token"), reply.getString("refresh_token"), reply.getLong("expires_at"),
        )
        tokens.save(signedIn)
        return signedIn.accessToken
    }

    // The server answers from the bearer token, so the id is the one the token belongs to.
    override fun verifiedUserId(): String = json(request("GET", "auth/user")).getString("id")

    // Any 2xx answer grants access; a refusal arrives as HttpStatusException.
    override fun requireHomeAccess() {
        request("GET", "home/access")
    }

    /** Without a dataset the answer is the catalog; with one, a page of rows after the cursor. */
    override fun export(dataset: String?, after: String?, take: Int): JSONObject {
        val query = listOf("dataset" to dataset, "after" to after, "take" to take.toString())
            .filter { it.second != null }
            .joinToString("&") { (name, value) -> "$name=${encode(value!!)}" }
        return json(request("GET", "export?$query"))
    }

    override fun daily(userId: String): JSONObject = json(request("GET", "users/${encode(userId)}/daily"))

    // path is owner/event/file, already checked by PersonalDataPort.validImagePath.
    override fun calendarImage(owner: String, event: String, path: String): ByteArray =
        request("GET", "calendar-media/" + path.split('/').joinToString("/") { encode(it) })

    fun deviceSync(user: String, rpc: String, body: JSONObject = JSONObject()): JSONObject =
        json(request("POST", "users/${encode(user)}/device-sync/${encode(rpc)}", body))

    /** The answer may be any JSON value, so the caller casts it. */
    fun readMobileRpc(name: String, args: JSONObject): Any =
        JSONTokener(String(request("POST", "rpc/${encode(name)}", args), Charsets.UTF_8)).nextValue()

    fun familyWrite(user: String, rpc: String, args: JSONObject) {
        request("POST", "users/${encode(user)}/family/${encode(rpc)}", args)
    }

    private fun json(bytes: ByteArray) = JSONObject(String(bytes, Charsets.UTF_8))

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun request(method: String, path: String, body: JSONObject? = null, signed: Boolean = true): ByteArray {
        val base = tokens.baseUrl() ?: throw IOException("Адрес сервера не настроен")
        val access = if (signed) tokens.read()?.accessToken ?: throw IOException("Нет входа в аккаунт") else null
        val connection = URL(base.trimEnd('/') + "/" + path).openConnection() as? HttpsURLConnection
            ?: throw IOException("Адрес сервера должен начинаться с https://")
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            access?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val ok = status in 200..299
            val bytes = (if (ok) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (!ok) throw HttpStatusException(status, String(bytes, Charsets.UTF_8))
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}
