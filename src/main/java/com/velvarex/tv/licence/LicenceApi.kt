package com.velvarex.tv.licence

import com.velvarex.tv.data.StbIdentity
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Wire-level platform name → a human string; unknown names fall back to "another device".
fun platformDisplayName(platform: String): String = when (platform) {
    "ios" -> "iPhone or iPad"
    "tizen" -> "Samsung TV"
    "webos" -> "LG TV"
    "windows" -> "Windows PC"
    "android" -> "Android phone"
    "androidtv" -> "Android TV"
    "firetv" -> "Fire TV"
    else -> "another device"
}

/**
 * HTTP client of the licence server at [LicenceConfig.API_BASE]. Every call sends JSON (with the
 * token as a Bearer header) and reads JSON back. Any failure throws [LicenceApiError]: the error
 * envelope `{"code": …, "message": …}` of a refusal (the whole envelope is kept as its body), or
 * code OFFLINE when the server cannot be reached.
 */
class LicenceApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Signs in to the account; returns the account token used by [activate]. */
    suspend fun login(email: String, password: String): String =
        call("POST", "/auth/login", null, JSONObject().put("email", email).put("password", password)) {
            it.getString("token")
        }

    /** Registers this device on the account and returns its device token and licence. */
    suspend fun activate(
        accountToken: String,
        fingerprint: DeviceFingerprint,
        osVersion: String,
        appVersion: String,
        model: String,
        services: List<InheritableProfile>,
    ): ActivationResult {
        val body = JSONObject()
            .put("fingerprint", fingerprint.value)
            .put("weakFingerprint", fingerprint.weak)
            .put("platform", Fingerprint.platform())
            .put("osVersion", osVersion)
            .put("appVersion", appVersion)
            .put("model", model)
            .put("services", servicesJson(services))
        return call("POST", "/devices/activate", accountToken, body) { j ->
            ActivationResult(
                deviceId = j.getLong("deviceId"),
                deviceToken = j.getString("deviceToken"),
                mac = j.getString("mac"),
                macSource = j.optString("macSource", "minted"),
                licence = j.getString("licence"),
                account = AccountInfo.from(j.getJSONObject("account")),
            )
        }
    }

    /** The account's current profile, for the Device Info screen. */
    suspend fun accountInfo(token: String): AccountInfo =
        call("GET", "/account", token) { AccountInfo.from(it) }

    suspend fun setParentalPin(token: String, pin: String) {
        call("PUT", "/account/parental-pin", token, JSONObject().put("pin", pin)) {}
    }

    suspend fun reportServices(token: String, services: List<InheritableProfile>) {
        call("PUT", "/devices/services", token, JSONObject().put("services", servicesJson(services))) {}
    }

    /** The devices on the account that use the service at [portal] with [mac]. */
    suspend fun serviceUsers(token: String, portal: String, mac: String): List<ServiceUser> =
        call("GET", "/services/users", token, query = mapOf("portal" to portal, "mac" to mac)) { j ->
            val arr = j.optJSONArray("users") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { u ->
                    ServiceUser(
                        id = u.optLong("id"),
                        platform = u.optString("platform"),
                        model = u.optStringOrNull("model"),
                        serviceName = u.optStringOrNull("serviceName"),
                        portal = u.optStringOrNull("portal"),
                        lastSeenMs = parseIsoOrNull(u.optString("lastSeen")),
                        lastConnectedAtMs = parseIsoOrNull(u.optString("lastConnectedAt")),
                        active = u.optBoolean("active"),
                        samePortal = u.optBoolean("samePortal"),
                    )
                }
            }
        }

    /**
     * The STB identity the account holds for [mac]; null when it holds none. With [present] the
     * device also sends the identity it uses now, and [claim] asks the server to keep that one.
     */
    suspend fun stbIdentity(
        token: String,
        mac: String,
        present: StbIdentity? = null,
        claim: Boolean = false,
    ): StbIdentity? {
        val body = JSONObject().put("mac", mac).put("claim", claim)
        present?.let {
            body.put("present", JSONObject().put("serial", it.serial).put("deviceId", it.deviceId)
                .put("deviceId2", it.deviceId2).put("signature", it.signature))
        }
        return call("POST", "/stb-identity", token, body) { j ->
            j.optJSONObject("identity")?.let { id ->
                StbIdentity(
                    serial = id.optString("serial"),
                    deviceId = id.optString("deviceId"),
                    deviceId2 = id.optString("deviceId2"),
                    signature = id.optString("signature"),
                ).takeUnless { it.isEmpty() }
            }
        }
    }

    /** Keeps this device's session alive; may carry a refreshed licence and the parental PIN. */
    suspend fun heartbeat(token: String): HeartbeatResult =
        call("POST", "/devices/heartbeat", token, JSONObject()) { j ->
            HeartbeatResult(
                serverTimeMs = parseIsoOrNull(j.optString("serverTime")) ?: System.currentTimeMillis(),
                licence = j.optStringOrNull("licence"),
                parentalPin = j.optStringOrNull("parentalPin"),
            )
        }

    /** Makes this device the active one, stopping the device that held the licence. */
    suspend fun takeover(token: String) {
        call("POST", "/devices/takeover", token, JSONObject()) {}
    }

    /** Ends this device's active session. */
    suspend fun release(token: String) {
        call("POST", "/devices/release", token, JSONObject()) {}
    }

    /** Stops the client's threads and closes its pooled connections. */
    fun dispose() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    /** Sends one request and hands the answer's JSON to [read]; a 2xx answer that [read] cannot
     *  use is a BAD_RESPONSE. */
    private suspend fun <T> call(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
        read: (JSONObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        val url = (LicenceConfig.API_BASE + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val req = Request.Builder().url(url)
            .method(method, body?.toString()?.toRequestBody(JSON))
            .header("Accept", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        val (status, text) = try {
            client.newCall(req).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: IOException) {
            throw LicenceApiError("OFFLINE", "Cannot reach the licence server. Check your connection.", 0)
        }
        val json = try { JSONObject(text.ifBlank { "{}" }) } catch (e: JSONException) { null }
        if (status !in 200..299 || json == null) {
            throw LicenceApiError(
                code = json?.optStringOrNull("code") ?: "HTTP_$status",
                message = json?.optStringOrNull("message") ?: "The licence server returned HTTP $status.",
                status = status,
                body = json,
            )
        }
        try { read(json) } catch (e: JSONException) {
            throw LicenceApiError("BAD_RESPONSE", "The licence server sent an unreadable answer.", status, json)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Epoch ms of an ISO-8601 time ("2026-01-02T03:04:05Z", with optional millis and an
         *  offset); null when blank or unreadable. */
        fun parseIsoOrNull(s: String): Long? {
            val t = s.trim()
            if (t.isEmpty() || t == "null") return null
            for (p in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
                try { return SimpleDateFormat(p, Locale.US).parse(t)?.time } catch (e: ParseException) {}
            }
            return null
        }

        /** The device holding the licence, from an IN_USE refusal's `otherDevice`; null when absent. */
        fun otherDeviceOf(e: LicenceApiError): OtherDevice? {
            val d = e.body?.optJSONObject("otherDevice") ?: return null
            return OtherDevice(
                platform = d.optString("platform"),
                model = d.optStringOrNull("model").orEmpty(),
                lastSeenMs = parseIsoOrNull(d.optString("lastSeen")) ?: 0L,
            )
        }

        private fun JSONObject.optStringOrNull(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

        private fun servicesJson(services: List<InheritableProfile>) = JSONArray().apply {
            services.forEach {
                put(JSONObject().put("mac", it.mac).put("serviceName", it.serviceName)
                    .put("portal", it.portal).put("lastConnectedAt", it.lastConnectedAt ?: JSONObject.NULL))
            }
        }
    }
}
