package com.velvarex.tv.licence

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

/**
 * The offline-verifiable licence. The licence server signs the token; this app verifies it
 * locally with RSA-SHA256 against the embedded public key.
 *
 * Wire format (verified with native java.security):
 *   token = base64(JSON payload) + "." + base64(RSA-SHA256 signature over the ASCII payload segment)
 *
 * Payload schema (v1):
 *   { "v": 1, "acc": <account id>, "mac": "<AA:BB:CC:DD:EE:FF>", "st": "trial"|"active"|"expired",
 *     "iat": <unix seconds>, "exp": <unix seconds, end of validity>, "gr": <grace seconds> }
 */
data class Licence(
    val raw: String,
    val accountId: String,
    val mac: String,
    val kind: LicenceKind,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    /** Extra runtime past [expiresAtMs]. */
    val graceMs: Long,
) {
    /** True when the validity end has passed. */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiresAtMs

    /** Whole days of validity remaining (>= 0). */
    val daysRemaining: Int
        get() = ((expiresAtMs - System.currentTimeMillis()) / 86_400_000L).toInt().coerceAtLeast(0)

    companion object {
        /** RSA public exponent — F4. */
        private const val EXPONENT = 0x10001L

        /** Verify [token] against the embedded public key. Returns the parsed [Licence] when the
         *  signature is genuine, or null if the signature is bad or the segments are malformed.
         *  Rejects unknown versions. */
        fun verify(token: String?): Licence? =
            verifyWith(token, LicenceConfig.PUBLIC_MODULUS_BASE64)

        /** Verify [token] against the given base64 RSA [modulusBase64]. */
        fun verifyWith(token: String?, modulusBase64: String): Licence? {
            // An empty token or modulus returns null before any crypto runs.
            if (token.isNullOrEmpty() || modulusBase64.isEmpty()) return null
            val dot = token.indexOf('.')
            // A dot at index 0 or at the end means an empty segment. Later dots stay in the
            // signature segment and fail base64 decoding.
            if (dot <= 0 || dot == token.length - 1) return null
            val payloadSeg = token.substring(0, dot)
            val sigSeg = token.substring(dot + 1)
            return try {
                // Signum 1 keeps a modulus with a high leading bit from being read as negative.
                val modulus = BigInteger(1, b64(modulusBase64))     // positive magnitude
                val key = KeyFactory.getInstance("RSA")
                    .generatePublic(RSAPublicKeySpec(modulus, BigInteger.valueOf(EXPONENT)))
                val verifier = Signature.getInstance("SHA256withRSA").apply {
                    initVerify(key)
                    // The signature covers the base64 payload text as received, not the decoded
                    // JSON, so the segment must not be re-encoded before this.
                    update(payloadSeg.toByteArray(Charsets.US_ASCII))
                }
                if (!verifier.verify(b64(sigSeg))) return null

                // The payload is parsed only after the signature checks out.
                val obj = JSONObject(String(b64(payloadSeg), Charsets.UTF_8))
                // optInt gives 0 for a missing "v", so it is rejected too.
                if (obj.optInt("v") != 1) return null               // unknown schema → reject
                Licence(
                    raw = token,
                    accountId = obj.optString("acc"),
                    mac = obj.optString("mac"),
                    kind = when (obj.optString("st")) {
                        "trial" -> LicenceKind.TRIAL
                        "active" -> LicenceKind.ACTIVE
                        "expired" -> LicenceKind.EXPIRED
                        else -> LicenceKind.UNKNOWN
                    },
                    issuedAtMs = obj.optLong("iat") * 1000L,
                    expiresAtMs = obj.optLong("exp") * 1000L,
                    graceMs = obj.optLong("gr") * 1000L,
                )
            } catch (e: Exception) {
                null                                                // any crypto/parse failure → deny
            }
        }

        /** Decode base64, padding optional. */
        private fun b64(s: String): ByteArray {
            // Restores stripped padding. Length 6 gets 6 % 4 = 2 "=" chars, and length 8 gets
            // none.
            val padded = s + "=".repeat((4 - s.length % 4) % 4)
            return padded.decodeBase64()?.toByteArray()
                ?: throw IllegalArgumentException("bad base64")
        }
    }
}

/**
 * Offline grace window: decides whether the app may keep running on the last stored
 * heartbeat alone.
 *
 * The clock is trusted only going forward: the last-heartbeat wall time is compared
 * against `now` and the last server-reported time (whichever is later), so winding the
 * device clock back can't extend the window.
 */
fun withinGrace(licence: Licence, lastGoodHeartbeatMs: Long?, lastServerTimeMs: Long?): Boolean {
    val lastGood = lastGoodHeartbeatMs ?: return false
    // A null server time means only the device clock counts.
    val now = maxOf(System.currentTimeMillis(), lastServerTimeMs ?: 0L)
    if (now > licence.expiresAtMs) return false
    // Strict: with lastGood 1000 and graceMs 500, time 1500 is already outside.
    return now < lastGood + licence.graceMs
}
