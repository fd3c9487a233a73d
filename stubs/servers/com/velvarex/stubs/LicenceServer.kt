// Stand-in for the licence server: a local HTTP server that holds no accounts and refuses every call.
package com.velvarex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * Answers LicenceApi's calls the way a licence server with no accounts would: a sign-in matches
 * no account, and a token (it never issued one) is unknown. Each answer is the error envelope
 * `{"code", "message"}` that LicenceApi reads; nothing is ever granted.
 */
class LicenceServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    fun start(): LicenceServer {
        server.createContext("/") { ex -> ex.use { refuse(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun refuse(ex: HttpExchange) {
        ex.requestBody.readBytes()
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val (status, code, message) = when {
            path == "/auth/login" && ex.requestMethod == "POST" ->
                Triple(401, "INVALID_CREDENTIALS", "No account matches this email and password.")
            ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true ->
                Triple(401, "UNAUTHORIZED", "Sign in first.")
            else -> Triple(401, "INVALID_TOKEN", "This device is not signed in to any account.")
        }
        val body = JSONObject().put("code", code).put("message", message).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}
