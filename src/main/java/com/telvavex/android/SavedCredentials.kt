package com.telvavex.android

data class SavedCredentials(val email: String, val password: String) {
    /**
     * Keeps the email and password out of logs and exception messages.
     */
    override fun toString(): String = "SavedCredentials(redacted)"
}
