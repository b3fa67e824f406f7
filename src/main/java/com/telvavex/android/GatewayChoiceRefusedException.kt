package com.telvavex.android

/** Conflict (HTTP 409) raised when the service refuses the chosen location. */
class GatewayChoiceRefusedException : SafeApiException(
    "That location is not available right now. This phone stays on its current location; " +
        "choose it again later.",
    409,
)
