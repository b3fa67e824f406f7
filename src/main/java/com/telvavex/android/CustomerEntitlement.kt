/*
 * Holds a subscription entitlement's status and validity dates as strings, with the validity check
 * delegated to SubscriptionAccessPolicy.
 */
package com.telvavex.android

import java.time.Instant

data class CustomerEntitlement(
    val status: String,
    val createdAt: String?,
    val validFrom: String,
    val validUntil: String?,
) {
    /**
     * The current time is the default; passing a fixed Instant makes the check repeatable.
     */
    fun isValid(now: Instant = Instant.now()) =
        SubscriptionAccessPolicy.isValid(status, validFrom, validUntil, now)
}
