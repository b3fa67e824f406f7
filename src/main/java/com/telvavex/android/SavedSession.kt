/*
 * Holds a sign-in token and email, hiding both from toString.
 */
package com.telvavex.android

data class SavedSession(val token: String, val email: String) {
    override fun toString(): String = "SavedSession(redacted)"
}
