package com.telvavex.android

/** A user-facing API failure, with the HTTP status when there is one. */
open class SafeApiException(
    message: String,
    val httpStatus: Int? = null,
) : Exception(message) {
}
