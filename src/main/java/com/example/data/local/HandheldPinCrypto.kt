/*
 * Hashes and checks staff PINs with PBKDF2-HMAC-SHA256. createCredential makes a random hex salt
 * and a 64-char hex hash for storage. verifyPin accepts either that pair or a prefixed string
 * carrying its own iterations, salt and hash, and compares bytes in constant time. In both forms
 * the salt's hex text is fed to PBKDF2 as UTF-8 bytes, not decoded, so other producers must do the
 * same to match.
 */
package com.example.data.local

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2-HMAC-SHA256 PIN hashing for Handheld [StaffPinEntity]; hashes are stored as hex strings in Room.
 */
object HandheldPinCrypto {
    private const val KEY_LENGTH_BITS = 256
    private val secureRandom = SecureRandom()

    /**
     * Also the minimum for the prefixed format: stored hashes with fewer iterations fail
     * verification.
     */
    const val ITERATIONS = 100_000

    /** New random salt for a new credential (hex). */
    fun generateSalt(byteLength: Int = 16): String {
        require(byteLength >= 16) { "Salt must be at least 16 bytes" }
        val bytes = ByteArray(byteLength)
        secureRandom.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so the default 16 bytes give a 32-char salt.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun derivePbkdf2Bytes(pin: String, salt: String, iterations: Int, keyLengthBits: Int): ByteArray {
        val pinChars = pin.toCharArray()
        val spec = PBEKeySpec(pinChars, salt.toByteArray(Charsets.UTF_8), iterations, keyLengthBits)
        return try {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            factory.generateSecret(spec).encoded
        } finally {
            // Wipes the spec's copy and the local char array of the PIN even when derivation
            // throws.
            spec.clearPassword()
            pinChars.fill('\u0000')
        }
    }

    /**
     * Derive PIN hash with a stored [salt]. Returns lowercase hex (64 chars).
     */
    fun hashPinPbkdf2(pin: String, salt: String): String {
        // Returns an empty hash instead of throwing on blank input; verifyPin treats an empty
        // expected hash as no match.
        if (pin.isBlank() || salt.isBlank()) return ""
        return derivePbkdf2Bytes(pin, salt, ITERATIONS, KEY_LENGTH_BITS)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Create credential material for persistence.
     * @return Pair of (pinSalt hex, pinHash hex)
     */
    fun createCredential(pin: String): Pair<String, String> {
        require(pin.isNotBlank()) { "PIN must not be blank" }
        val salt = generateSalt()
        return salt to hashPinPbkdf2(pin, salt)
    }

    /**
     * Verify [pin] against legacy [salt]+[expectedHash] hex pairs OR cloud format
     * `pbkdf2_sha256$iterations$saltHex$hashHex`.
     */
    fun verifyPin(pin: String, salt: String, expectedHash: String): Boolean {
        if (pin.isBlank() || expectedHash.isBlank()) return false
        if (expectedHash.startsWith("pbkdf2_sha256$")) {
            val parts = expectedHash.split('$')
            if (parts.size != 4) return false
            // Example: "pbkdf2_sha256$120000$ab12$0f0f" splits into 4 parts; 120000 passes, while
            // 50000 or a non-number returns false.
            val iterations = parts[1].toIntOrNull()?.takeIf { it >= ITERATIONS } ?: return false
            val cloudSalt = parts[2]
            val expectedBytes = hexToBytesOrNull(parts[3]) ?: return false
            val pinChars = pin.toCharArray()
            // Key length follows the stored hash, so a 64-char hex hash (32 bytes) derives 256
            // bits.
            val spec = PBEKeySpec(
                pinChars,
                cloudSalt.toByteArray(Charsets.UTF_8),
                iterations,
                expectedBytes.size * 8
            )
            return try {
                val actualBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).encoded
                MessageDigest.isEqual(actualBytes, expectedBytes)
            } finally {
                spec.clearPassword()
            }
        }
        // Legacy pair path: needs a stored salt and an even-length hex hash; the derived 32 bytes
        // must equal it.
        if (salt.isBlank()) return false
        val expectedBytes = hexToBytesOrNull(expectedHash) ?: return false
        val actualBytes = derivePbkdf2Bytes(pin, salt, ITERATIONS, KEY_LENGTH_BITS)
        return MessageDigest.isEqual(actualBytes, expectedBytes)
    }

    private fun hexDigitToInt(ch: Char): Int? = when (ch) {
        in '0'..'9' -> ch - '0'
        in 'a'..'f' -> ch - 'a' + 10
        in 'A'..'F' -> ch - 'A' + 10
        else -> null
    }

    private fun hexToBytesOrNull(hex: String): ByteArray? {
        // Empty or odd-length input returns null; "0fA1" becomes bytes 0x0F and 0xA1.
        if (hex.isEmpty() || hex.length % 2 != 0) return null
        return ByteArray(hex.length / 2) { i ->
            val hi = hexDigitToInt(hex[i * 2]) ?: return null
            // The ByteArray initializer is inline, so a non-hex character returns null from the
            // whole function.
            val lo = hexDigitToInt(hex[i * 2 + 1]) ?: return null
            ((hi shl 4) or lo).toByte()
        }
    }
}
