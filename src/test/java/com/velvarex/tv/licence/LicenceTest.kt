/*
 * Checks licence token verification with an RSA key pair generated for each test instance. A token
 * is the unpadded Base64 of a JSON payload, a dot, then the unpadded Base64 of a SHA256withRSA
 * signature over the payload segment's text. verifyWith is given the public key as the Base64 of
 * its modulus bytes. The tests check that genuine tokens verify and that forged, foreign-signed,
 * unknown-version and malformed ones give null. They also check how withinGrace weighs the
 * heartbeat time, the server time and the licence's end.
 */
package com.velvarex.tv.licence

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceTest {
    private val b64 = Base64.getEncoder().withoutPadding()
    /**
     * JUnit creates one instance per test method, so each test signs with its own freshly
     * generated 2048-bit key.
     */
    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /**
     * BigInteger.toByteArray gives big-endian two's-complement bytes, so a leading zero byte may
     * precede the modulus.
     */
    private val modulus = b64.encodeToString((keys.public as RSAPublicKey).modulus.toByteArray())

    /**
     * The signature covers the bytes of the encoded segment text, not the raw JSON.
     */
    private fun sign(payloadSeg: String, with: KeyPair = keys): String =
        b64.encodeToString(Signature.getInstance("SHA256withRSA").run {
            initSign(with.private); update(payloadSeg.toByteArray()); sign()
        })

    private fun token(json: String): String {
        val seg = b64.encodeToString(json.toByteArray())
        return seg + "." + sign(seg)
    }

    /**
     * iat, exp and gr are in seconds. The assertions below show verifyWith turning exp and gr into
     * milliseconds (exp 1900000000 becomes 1_900_000_000_000L, and gr 86400 becomes 86_400_000L).
     */
    private val v1 = """{"v":1,"acc":"42","mac":"00:1A:79:00:00:01","st":"trial","iat":1700000000,"exp":1900000000,"gr":86400}"""

    @Test
    fun verifyWithAcceptsOnlyGenuineV1Tokens() {
        val lic = Licence.verifyWith(token(v1), modulus)
        assertNotNull(lic)
        assertEquals("00:1A:79:00:00:01", lic!!.mac)
        assertEquals(LicenceKind.TRIAL, lic.kind)
        assertEquals(1_900_000_000_000L, lic.expiresAtMs)
        assertEquals(86_400_000L, lic.graceMs)
        // The embedded key is not the test's: the same token does not pass the app's own check.
        assertNull(Licence.verify(token(v1)))

        // Tampered: a changed payload keeps the old signature.
        val sig = token(v1).substringAfter('.')
        val forged = b64.encodeToString(v1.replace("trial", "active").toByteArray()) + "." + sig
        assertNull(Licence.verifyWith(forged, modulus))
        // Signed by another key.
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val seg = token(v1).substringBefore('.')
        assertNull(Licence.verifyWith(seg + "." + sign(seg, other), modulus))
        // Unknown version, properly signed.
        assertNull(Licence.verifyWith(token(v1.replace("\"v\":1", "\"v\":2")), modulus))
        // Malformed.
        for (bad in listOf("", "abc", ".abc", "abc.", "abc.d!f", token(v1) + "x.y")) {
            // The bad input is passed as the assertion message, so a failure names the token that
            // slipped through.
            assertNull(bad, Licence.verifyWith(bad, modulus))
        }
    }

    @Test
    fun withinGraceHoldsOnlyInsideItsWindow() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // Started ten hours ago, ends in ten hours, with one hour of grace.
        val lic = Licence("t", "42", "", LicenceKind.ACTIVE, now - 10 * hour, now + 10 * hour, hour)
        // A heartbeat 59 minutes ago is inside the one-hour grace. One hour and one second ago is
        // outside, and no heartbeat at all gives no grace.
        assertTrue(withinGrace(lic, now - hour + 60_000, null))
        assertFalse(withinGrace(lic, now - hour - 1_000, null))
        assertFalse(withinGrace(lic, null, null))
        // A server time past the window wins over the device clock (clock wound back).
        assertFalse(withinGrace(lic, now - hour + 60_000, now + hour))
        // Past the licence's end no grace is left, however recent the heartbeat.
        assertFalse(withinGrace(lic.copy(expiresAtMs = now - 1_000), now, null))
    }
}
