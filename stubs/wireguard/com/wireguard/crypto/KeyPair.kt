// Stand-in for com.wireguard.crypto (not served here): an X25519 private key and its public key, via the JDK's XDH.
package com.wireguard.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

/**
 * Clamps the private scalar and multiplies it by the base point u = 9 to get the public key.
 */
class KeyPair(val privateKey: Key) {
    val publicKey: Key = derivePublicKey(privateKey)

    constructor() : this(Key(clamp(ByteArray(32).also { SecureRandom().nextBytes(it) })))

    private companion object {
        fun clamp(scalar: ByteArray): ByteArray = scalar.copyOf().also {
            it[0] = (it[0].toInt() and 248).toByte()
            it[31] = ((it[31].toInt() and 127) or 64).toByte()
        }

        fun derivePublicKey(privateKey: Key): Key {
            val factory = KeyFactory.getInstance("X25519")
            val private = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, clamp(privateKey.bytes)))
            val basePoint = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
            val agreement = KeyAgreement.getInstance("X25519")
            agreement.init(private)
            agreement.doPhase(basePoint, true)
            return Key(agreement.generateSecret())
        }
    }
}
