/*
 * Keeps the device's VPN identity, tunnel configuration, account session, remembered sign-in
 * details, selected server and connection preferences as encrypted strings in one private
 * SharedPreferences file. Every setter goes through write, which encrypts the value with an
 * AES-GCM key held in the Android Keystore and stores the IV and ciphertext as Base64. Every
 * getter goes through read, which reverses this. Writes use commit, so each save knows at once
 * whether it stuck and turns a failure into an exception. The WireGuard key pair must exist before
 * a tunnel configuration can be saved or read, because both steps check the configuration against
 * the stored public key.
 */
package com.telvavex.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.wireguard.crypto.KeyPair
import org.json.JSONException
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureStateStore(context: Context) {
    /**
     * Preference names used below are fixed keys in this one file, and every value under them is
     * ciphertext.
     */
    private val preferences = context.getSharedPreferences("vpn_state_encrypted", Context.MODE_PRIVATE)

    @Synchronized
    fun wireGuardKeys(): WireGuardKeys {
        // A new pair is generated only when both halves are absent; a half-stored pair makes
        // existingWireGuardKeys throw instead.
        existingWireGuardKeys()?.let { return it }
        val keyPair = KeyPair()
        val keys = WireGuardKeys(
            privateKey = keyPair.privateKey.toBase64(),
            publicKey = keyPair.publicKey.toBase64(),
        )
        // The public key is written only after the private key commits, so a failed second write
        // leaves just a private key, which later reads report as incomplete.
        if (!write("private_key", keys.privateKey) || !write("public_key", keys.publicKey)) {
            throw IllegalStateException("Could not securely save the device identity.")
        }
        return keys
    }

    fun existingWireGuardKeys(): WireGuardKeys? = synchronized(this) {
        val privateKey = read("private_key")
        val publicKey = read("public_key")
        when {
            privateKey == null && publicKey == null -> null

            // A half-stored pair is an error; no replacement identity is generated here.
            privateKey == null || publicKey == null ->
                throw IllegalStateException(
                    "Saved device identity is incomplete. Contact support before resetting it.",
                )

            else -> WireGuardKeys(privateKey, publicKey).also {
                // Runs after the pair is built, so any exception it throws replaces the return
                // value.
                SavedProfilePolicy.validateKeyPair(privateKey, publicKey)
            }
        }
    }

    fun saveTunnelConfiguration(configuration: String) {
        // A configuration cannot be stored before an identity exists, and it is validated against
        // that identity's public key first.
        val keys = existingWireGuardKeys()
            ?: throw IllegalStateException("No protected device identity is available. The profile was not saved.")
        SavedProfilePolicy.validateConfiguration(configuration, keys.publicKey)
        if (!write("tunnel_configuration", configuration)) {
            throw IllegalStateException("Could not securely save the VPN configuration.")
        }
    }

    fun tunnelConfiguration(): String? {
        // An absent configuration returns null without touching the keys; a present one is
        // re-validated on every read.
        val configuration = read("tunnel_configuration") ?: return null
        val keys = existingWireGuardKeys()
            ?: throw IllegalStateException("Saved VPN identity is missing. The profile was preserved; contact support.")
        SavedProfilePolicy.validateConfiguration(configuration, keys.publicKey)
        return configuration
    }

    @Synchronized
    fun saveSession(token: String, email: String) {
        require(token.isNotBlank() && email.isNotBlank())
        // JSON encoding lets token and email hold any characters without a custom separator.
        val value = JSONObject().put("token", token).put("email", email).toString()
        if (!write("account_session", value)) {
            throw IllegalStateException("Could not securely save your sign-in session.")
        }
        // After a successful save, any pending expired-session marker is dropped. This uses apply,
        // which runs asynchronously, so its result is not checked.
        preferences.edit().remove("expired_session_email").apply()
    }

    @Synchronized
    fun savedSession(): SavedSession? {
        val raw = read("account_session") ?: return null
        // Malformed JSON throws JSONException, while a missing or blank field yields null, since
        // optString returns an empty string for a missing key.
        val decoded = JSONObject(raw)
        val token = decoded.optString("token").takeIf(String::isNotBlank) ?: return null
        val email = decoded.optString("email").takeIf(String::isNotBlank) ?: return null
        return SavedSession(token, email)
    }

    fun clearSession(): Boolean = synchronized(this) {
        // Both entries go in one commit, so the method returns true or throws and never returns
        // false.
        preferences.edit()
            .remove("account_session")
            .remove("expired_session_email")
            .commit() || throw IllegalStateException("Could not remove the saved session. Sign-out is not confirmed on this phone.")
    }

    @Synchronized
    fun markSessionExpired(email: String): Boolean = email.isNotBlank() && write("expired_session_email", email)

    @Synchronized
    fun expiredSessionEmail(): String? = read("expired_session_email")?.takeIf { it.isNotBlank() }

    @Synchronized
    fun clearExpiredSession(): Boolean = preferences.edit().remove("expired_session_email").commit()

    @Synchronized
    @Throws(JSONException::class)
    fun saveCredentials(email: String, password: String) {
        require(email.isNotBlank() && password.isNotBlank())
        val value = JSONObject().put("email", email).put("password", password).toString()
        if (!write("remembered_credentials", value)) {
            throw IllegalStateException("Could not securely save your sign-in details.")
        }
    }

    @Synchronized
    fun savedCredentials(): SavedCredentials? {
        val raw = read("remembered_credentials") ?: return null
        val decoded = JSONObject(raw)
        val email = decoded.optString("email").takeIf(String::isNotBlank) ?: return null
        val password = decoded.optString("password").takeIf(String::isNotBlank) ?: return null
        return SavedCredentials(email, password)
    }

    @Synchronized
    fun clearCredentials(): Boolean = preferences.edit().remove("remembered_credentials").commit()

    @Synchronized
    fun saveGatewayCode(code: String) {
        // Trimming happens before the pattern check, so " eu-1 " is saved as "eu-1", while an
        // empty or 65-character code is rejected.
        val clean = code.trim()
        require(Regex("^[A-Za-z0-9_-]{1,64}$").matches(clean)) {
            "The service returned an invalid server identifier."
        }
        if (!write("gateway_code", clean)) {
            throw IllegalStateException("Could not securely save the selected server.")
        }
    }

    @Synchronized
    fun gatewayCode(): String? = read("gateway_code")

    @Synchronized
    fun saveTransportDeviceId(deviceId: String) {
        require(TransportPolicy.validDeviceId(deviceId)) {
            "The service returned an invalid device identifier."
        }
        if (!write("transport_device_id", deviceId)) {
            throw IllegalStateException("Could not save the device identifier.")
        }
    }

    @Synchronized
    fun transportDeviceId(): String? = read("transport_device_id")?.takeIf(TransportPolicy::validDeviceId)

    @Synchronized
    fun blockWhenRelayFails(): Boolean = read("relay_kill_switch") == "on"

    @Synchronized
    fun saveBlockWhenRelayFails(enabled: Boolean) {
        check(write("relay_kill_switch", if (enabled) "on" else "off")) {
            "Could not save the setting."
        }
    }

    @Synchronized
    fun useTlsTransport(): Boolean {
        // The stored value is absent, "auto_tls", "tls" or "udp". Absent gives automatic without
        // TLS, "auto_tls" gives automatic with TLS, "tls" gives a manual TLS choice and "udp"
        // gives a manual UDP choice.
        val transport = read("connection_transport")
        return transport == "tls" || transport == "auto_tls"
    }

    @Synchronized
    fun automaticTransport(): Boolean {
        val transport = read("connection_transport")
        return transport != "tls" && transport != "udp"
    }

    @Synchronized
    fun saveAutomaticRelay() {
        // A manual "tls" or "udp" choice makes this throw IllegalStateException and leaves the
        // choice unchanged.
        check(automaticTransport() && write("connection_transport", "auto_tls")) {
            "Could not save connection transport."
        }
    }

    /** A null choice returns to automatic transport selection. */
    @Synchronized
    fun saveTransportChoice(tls: Boolean?) {
        val saved = if (tls == null) {
            // Removing the entry returns to the absent state, which automaticTransport treats as
            // automatic.
            preferences.edit().remove("connection_transport").commit()
        } else {
            write("connection_transport", if (tls) "tls" else "udp")
        }
        check(saved) { "Could not save connection transport." }
    }

    @Synchronized
    fun excludedApplications(): Set<String> = read("split_tunnel_excluded_apps")
        ?.split(',')
        ?.map(String::trim)
        ?.filter(String::isNotBlank)
        ?.toSet()
        ?: emptySet()

    @Synchronized
    fun saveExcludedApplications(packageNames: Set<String>) {
        // Sorting makes the same set always produce the same stored string.
        val encoded = packageNames.toSortedSet().joinToString(",")
        if (!write("split_tunnel_excluded_apps", encoded)) {
            throw IllegalStateException("Could not securely save split-tunnel preferences.")
        }
    }

    @Synchronized
    fun clearDeviceIdentity() {
        // Only the identity, the configuration and the server code are removed. The session,
        // credentials, transport and split-tunnel settings remain.
        preferences.edit()
            .remove("private_key")
            .remove("public_key")
            .remove("tunnel_configuration")
            .remove("gateway_code")
            .commit()
    }

    private fun write(name: String, value: String): Boolean {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the keystore key (randomized encryption required) picks a fresh
        // 12-byte IV on every write.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // Stored layout is the IV followed by the ciphertext with its 16-byte tag. A 5-byte value
        // becomes 12 + 5 + 16 = 33 bytes before Base64.
        val encoded = cipher.iv + encrypted
        return preferences.edit()
            .putString(name, Base64.encodeToString(encoded, Base64.NO_WRAP))
            .commit()
    }

    private fun read(name: String): String? {
        // An absent entry returns null without any decryption.
        val stored = preferences.getString(name, null) ?: return null
        val encoded = Base64.decode(stored, Base64.NO_WRAP)
        // Even an empty value encrypts to 12 + 16 = 28 bytes, so anything of 12 bytes or fewer
        // throws IllegalArgumentException.
        require(encoded.size > GCM_IV_LENGTH) { "Encrypted VPN state is invalid." }
        val iv = encoded.copyOfRange(0, GCM_IV_LENGTH)
        val encrypted = encoded.copyOfRange(GCM_IV_LENGTH, encoded.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // doFinal throws if the bytes were altered or were written under a different key.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) initializes the Android Keystore before lookup. The existing key under the
        // alias is reused across calls and restarts.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // A key is generated only when none exists under the alias.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    companion object {
        /**
         * Values written under one alias cannot be decrypted with a key generated under another.
         */
        private const val KEY_ALIAS = "telvavex_device_state_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * read splits stored bytes at this length, which must match the IV length the cipher
         * produces.
         */
        private const val GCM_IV_LENGTH = 12
        private const val GCM_TAG_BITS = 128
    }
}
