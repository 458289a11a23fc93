/*
 * Stands in for the account service that SupabaseApi signs in to, which is not rebuilt: a local
 * HTTPS server on 127.0.0.1 (a free port) that answers POST /auth/sign-in. It checks the login and
 * secret against the accounts it was started with and answers fresh tokens, or 400 for a wrong
 * pair. It serves with OpenMeteoStub's certificate (which also names localhost), so tests point the
 * app's base_url setting at https://localhost:<port> and run with @ConscryptMode(OFF).
 */
package com.lorlatro.healthbridge.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object AccountServiceStub {
    /** Starts a server for [accounts] (login to secret) and gives its base address. */
    fun start(accounts: Map<String, String>): String {
        val tls = OpenMeteoStub.start()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/auth/sign-in") { exchange ->
            val asked = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val known = exchange.requestMethod == "POST" && accounts[asked.optString("login")] == asked.optString("secret")
            val body = if (known) {
                JSONObject().put("access_token", UUID.randomUUID().toString())
                    .put("refresh_token", UUID.randomUUID().toString())
                    .put("expires_at", Instant.now().epochSecond + 3600)
            } else JSONObject().put("error", "invalid_grant")
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (known) 200 else 400, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "https://localhost:${server.address.port}"
    }
}
