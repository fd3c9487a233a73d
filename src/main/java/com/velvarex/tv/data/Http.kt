package com.velvarex.tv.data

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The OkHttp client every backend call goes through: connect/read timeouts, redirects followed. */
fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

/**
 * Fetches [url] with [headers] and returns the body as text. Timeouts, network failures and any
 * status other than 200 surface as [BackendException] with a user-facing message.
 */
suspend fun getText(client: OkHttpClient, url: String, headers: Map<String, String>): String =
    withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        (try { client.newCall(req).execute() } catch (e: SocketTimeoutException) {
            throw BackendException("Server did not respond. Check your connection.")
        } catch (e: Exception) {
            throw BackendException("Network error: ${sanitizeError(e.message ?: "")}")
        }).use { resp ->
            if (resp.code != 200) throw BackendException("Server returned HTTP ${resp.code}.")
            val body = resp.body ?: throw BackendException("Empty response from server.")
            try { body.string() } catch (e: SocketTimeoutException) {
                throw BackendException("Server did not respond. Check your connection.")
            } catch (e: Exception) {
                throw BackendException("Network error: ${sanitizeError(e.message ?: "")}")
            }
        }
    }

private val secretParam = Regex("""(?i)\b(username|password|token|mac|login)=[^&\s"']*""")
private val userInfo = Regex("""(?i)(\b[a-z][a-z0-9+.-]*://)[^/@\s]+@""")

/** Masks credentials (query values such as username/password, and URL user-info) in an error text. */
fun sanitizeError(message: String): String =
    message.replace(secretParam) { "${it.groupValues[1]}=***" }.replace(userInfo, "$1")
