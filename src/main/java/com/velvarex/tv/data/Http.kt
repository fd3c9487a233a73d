/*
 * Wraps the shared OkHttp client for blocking GET calls that surface every failure as
 * BackendException with a message fit for the user. openOrThrow sends the request and rejects any
 * status but 200, and getText runs it on the IO dispatcher and reads the whole body as text. Error
 * texts pass through sanitizeError, which masks credential query values and URL user-info.
 * shutdownClient tears a client down on a background daemon thread.
 */
package com.velvarex.tv.data

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** The OkHttp client every backend call goes through: connect/read timeouts, redirects followed. */
fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

/**
 * Sends a GET for [url] with [headers]. Timeouts, network failures and any status other than 200
 * surface as [BackendException] with a user-facing message; the caller closes the response.
 */
internal fun OkHttpClient.openOrThrow(url: String, headers: Map<String, String>): Response {
    // header() replaces any earlier value of the same name, so each map entry yields exactly one
    // header.
    val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    // The timeout catch must come before the general one, because SocketTimeoutException is itself
    // an Exception and would otherwise get the generic message.
    val resp = try { newCall(req).execute() } catch (e: SocketTimeoutException) {
        throw BackendException("Server did not respond. Check your connection.")
    } catch (e: Exception) {
        // The exception text can carry the request URL, so it is masked before it reaches the
        // user.
        throw BackendException("Network error: ${sanitizeError(e.message ?: "")}")
    }
    // use closes a rejected response before throwing, so only a 200 response ever leaves this
    // function open.
    if (resp.code != 200) resp.use { throw BackendException("Server returned HTTP ${it.code}.") }
    return resp
}

/** Fetches [url] with [headers] and returns the body as text, failing as [openOrThrow] does. */
suspend fun getText(client: OkHttpClient, url: String, headers: Map<String, String>): String =
    withContext(Dispatchers.IO) {
        // use closes the response whether reading succeeds or throws.
        client.openOrThrow(url, headers).use { resp ->
            val body = resp.body ?: throw BackendException("Empty response from server.")
            // string() reads the whole body, and the read itself can time out, so it gets the same
            // failure mapping as the request.
            try { body.string() } catch (e: SocketTimeoutException) {
                throw BackendException("Server did not respond. Check your connection.")
            } catch (e: Exception) {
                throw BackendException("Network error: ${sanitizeError(e.message ?: "")}")
            }
        }
    }

/**
 * Best-effort shutdown of [client]'s threads and pooled connections, on a daemon thread named
 * [threadName], so the caller does not wait for it.
 */
fun shutdownClient(client: OkHttpClient, threadName: String) {
    // A daemon thread does not keep the process alive if the shutdown is still running at exit.
    Thread({
        try {
            // Stops the dispatcher from taking new calls; calls already running may still finish.
            client.dispatcher.executorService.shutdown()
            // Closes the idle pooled connections now instead of leaving them to time out.
            client.connectionPool.evictAll()
        } catch (_: Exception) {}
    }, threadName).apply { isDaemon = true }.start()
}

/**
 * Matches a credential name plus its value up to &, whitespace or a quote, in any case. For
 * example, "?username=a1&password=b2" becomes "?username=***&password=***". The \b keeps "xtoken="
 * from matching.
 */
private val secretParam = Regex("""(?i)\b(username|password|token|mac|login)=[^&\s"']*""")
private val userInfo = Regex("""(?i)(\b[a-z][a-z0-9+.-]*://)[^/@\s]+@""")

/** Masks credentials (query values such as username/password, and URL user-info) in an error text. */
fun sanitizeError(message: String): String =
    message.replace(secretParam) { "${it.groupValues[1]}=***" }.replace(userInfo, "$1")
