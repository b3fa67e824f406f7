package com.telvavex.android

/**
 * Pure signup-verification rules (OTP format, password length, resend cooldown, link fallback).
 */
object SignupCodePolicy {
    const val CODE_LENGTH = 6
    const val MIN_PASSWORD_LENGTH = 12
    const val RESEND_COOLDOWN_SECONDS = 60L

    /** ASCII digits only, capped at the OTP length. */
    fun normalizeCode(input: CharSequence?): String =
        (input ?: "").filter { it in '0'..'9' }.take(CODE_LENGTH).toString()

    fun isCompleteCode(code: String): Boolean =
        code.length == CODE_LENGTH && code.all { it in '0'..'9' }

    fun passwordLongEnough(password: String): Boolean =
        password.length >= MIN_PASSWORD_LENGTH

    fun canSubmit(code: String, password: String): Boolean =
        isCompleteCode(code) && passwordLongEnough(password)

    /** Falls back to a sign-in link when the server answers 404 or 503. */
    fun shouldFallBackToLink(httpStatus: Int?): Boolean =
        httpStatus == 404 || httpStatus == 503

    /** Whole seconds left on the resend cooldown; 0 means a new code may be requested. */
    fun resendWaitSeconds(sentAtMillis: Long?, nowMillis: Long): Long {
        if (sentAtMillis == null) return 0
        // A clock that moves backwards counts as zero elapsed. Division floors, so 1500 ms elapsed
        // leaves 59 seconds.
        val elapsed = (nowMillis - sentAtMillis).coerceAtLeast(0) / 1000
        return (RESEND_COOLDOWN_SECONDS - elapsed).coerceAtLeast(0)
    }
}
