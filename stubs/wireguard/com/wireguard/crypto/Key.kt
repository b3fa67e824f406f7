// Stand-in for com.wireguard.crypto (not served here): a 32-byte WireGuard key with standard Base64 form.
package com.wireguard.crypto

import java.util.Base64

/**
 * Copies its bytes and compares by content; fromBase64 accepts only text that decodes to 32 bytes.
 */
class Key internal constructor(bytes: ByteArray) {
    internal val bytes: ByteArray = bytes.copyOf()

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?): Boolean = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        @JvmStatic
        @Throws(KeyFormatException::class)
        fun fromBase64(base64: String): Key {
            val decoded = try {
                Base64.getDecoder().decode(base64)
            } catch (e: IllegalArgumentException) {
                throw KeyFormatException("Key is not valid Base64")
            }
            if (decoded.size != 32) throw KeyFormatException("Key must be 32 bytes, got ${decoded.size}")
            return Key(decoded)
        }
    }
}
