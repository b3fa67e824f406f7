package com.telvavex.android

/** Accepts only canonical dotted-decimal IPv4: no signs, no octal spellings, and no shortened octets. */
object Ipv4Literal {
    /**
     * Rejects leading zeros such as "01" and more than three digits; values above 255 are rejected
     * separately below.
     */
    private val octet = Regex("^(0|[1-9][0-9]{0,2})$")

    fun bytes(address: String): ByteArray {
        val parts = address.split(".")
        require(parts.size == 4 && parts.all { it.matches(octet) && it.toInt() <= 255 }) {
            "Invalid IPv4 address"
        }
        return ByteArray(4) { parts[it].toInt().toByte() }
    }
}
