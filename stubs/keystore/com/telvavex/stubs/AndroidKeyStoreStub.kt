// Test stand-in for the phone's "AndroidKeyStore" JCA provider (absent under Robolectric): an
// in-memory KeyStore plus an AES KeyGenerator, just enough for SecureStateStore.getOrCreateKey().
package com.telvavex.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * install() swaps in a provider whose KeyStore and AES KeyGenerator share one alias-to-key map, so
 * a key generated under a spec's alias is then returned by getKey; each install() starts with an
 * empty map.
 */
object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"

    /** Replaces any provider named "AndroidKeyStore" with a fresh in-memory one. */
    @Synchronized
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
        init {
            val keys = ConcurrentHashMap<String, SecretKey>()
            putService(StubService(this, "KeyStore", NAME) { StubKeyStore(keys) })
            putService(StubService(this, "KeyGenerator", "AES") { StubAesGenerator(keys) })
        }
    }

    private class StubService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Provider.Service(provider, type, algorithm, "com.telvavex.stubs.AndroidKeyStoreStub", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class StubKeyStore(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * Returns the stored SecretKeySpec, whose getEncoded() gives the raw bytes, whereas keys
         * from the real AndroidKeyStore cannot be exported and give null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class StubAesGenerator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialised")
            // Always makes a 32-byte key and ignores the spec's key size, purposes and block
            // modes, all of which the real AndroidKeyStore enforces.
            val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES")
            keys[name] = key
            return key
        }
    }
}
