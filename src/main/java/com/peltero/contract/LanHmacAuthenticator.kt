/*
 * Signs and checks a LAN handshake with HMAC-SHA256 over a pipe-joined string of tenant, location,
 * terminal, timestamp and nonce, and renders results as lowercase hex. verifyHandshake first
 * rejects short secrets, a blank nonce or signature, and timestamps more than 300,000 ms from now.
 * It then recomputes the expected signature through signHandshake and compares it with
 * MessageDigest.isEqual. The object holds no state, and each call builds its own Mac.
 */
package com.peltero.contract

import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

object LanHmacAuthenticator {
    private const val HMAC_ALGORITHM = "HmacSHA256"

    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // On a signed Byte, %02x formats the two's-complement value, so each byte yields exactly
        // two hex digits (-1 gives ff) and a 32-byte digest gives 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    fun signHandshake(
        secret: String,
        tenantId: String,
        locationId: String,
        terminalId: String,
        timestampEpochMs: Long,
        nonce: String
    ): String {
        // Here a short secret throws IllegalArgumentException, while verifyHandshake checks the
        // same 16-character floor first and returns false instead.
        require(secret.length >= 16) { "LAN shared secret must be at least 16 characters." }
        // Fields are joined with '|' in this fixed order, and a verifier must rebuild the
        // identical string to get a matching signature.
        val canonical = "$tenantId|$locationId|$terminalId|$timestampEpochMs|$nonce"
        return computeHmacHex(secret = secret, message = canonical)
    }

    fun verifyHandshake(
        secret: String,
        tenantId: String,
        locationId: String,
        terminalId: String,
        timestampEpochMs: Long,
        nonce: String,
        providedSignatureHex: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (secret.length < 16 || providedSignatureHex.isBlank() || nonce.isBlank()) {
            return false
        }
        // Reject handshakes whose timestamp is more than five minutes away from now.
        if (abs(nowEpochMs - timestampEpochMs) > 300_000L) {
            return false
        }
        val expectedHex = signHandshake(
            secret = secret,
            tenantId = tenantId,
            locationId = locationId,
            terminalId = terminalId,
            timestampEpochMs = timestampEpochMs,
            nonce = nonce
        )
        // Both sides are lowercased first, so an uppercase-hex signature still matches, and
        // MessageDigest.isEqual does not stop at the first differing byte.
        return constantTimeEqualsHex(expectedHex, providedSignatureHex)
    }

    fun computeHmacHex(secret: String, message: String): String {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), HMAC_ALGORITHM))
        val raw = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        return raw.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    fun constantTimeEqualsHex(expectedHex: String, providedHex: String): Boolean {
        val expectedBytes = expectedHex.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
        val providedBytes = providedHex.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(expectedBytes, providedBytes)
    }
}
