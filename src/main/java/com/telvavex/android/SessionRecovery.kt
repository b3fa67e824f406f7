package com.telvavex.android

/**
 * Renews an expired account token by signing in again with the saved account's email.
 */
class SessionRecovery(
    private val read: () -> SavedSession?,
    private val signIn: (String) -> SavedSession?,
    private val save: (SavedSession) -> Unit,
    private val discard: (SavedSession) -> Unit,
) {
    // Maps superseded tokens to their replacement, keeping only the most recent entries.
    private val renewedTokens = LinkedHashMap<String, String>()

    @Synchronized
    fun tokenFor(original: String): String {
        // With no saved session, the original token is used unchanged.
        val current = read() ?: return original
        val currentToken = current.token
        // Accept only a mapping from the original token to the exact current token.
        return if (renewedTokens[original] == currentToken) currentToken else original
    }

    @Synchronized
    fun recover(expired: String): String? {
        val current = read() ?: return null
        // Another caller already renewed this token. The replacement is returned only while it is
        // still the saved token, otherwise null.
        if (current.token != expired) {
            val renewed = renewedTokens[expired]
            return renewed?.takeIf { it == current.token }
        }
        // A failed sign-in leaves the saved session and the mappings untouched.
        val replacement = signIn(current.email) ?: return null
        try {
            save(replacement)
        } catch (failure: Exception) {
            // When saving fails, the replacement is discarded and the save failure rethrown. No
            // mapping is recorded.
            try {
                discard(replacement)
            } catch (ignored: Exception) {
            }
            throw failure
        }
        // Older mappings that led to the expired token now lead to its replacement.
        renewedTokens.entries.forEach { entry ->
            if (entry.value == expired) entry.setValue(replacement.token)
        }
        renewedTokens[expired] = replacement.token
        // Keep at most 16 mappings, dropping the oldest first.
        while (renewedTokens.size > 16) {
            // LinkedHashMap iterates in insertion order, so the first key is the oldest.
            renewedTokens.remove(renewedTokens.keys.first())
        }
        return replacement.token
    }

    companion object {
        /** Account and server-list requests that carry a token are eligible for recovery. */
        fun eligible(path: String, token: String?): Boolean =
            token != null && (path.startsWith("/api/v1/account/") || path == "/api/v1/servers")
    }
}
