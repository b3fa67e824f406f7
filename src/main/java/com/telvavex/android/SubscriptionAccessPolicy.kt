/*
 * Grants access only when status is exactly "active" and now lies in [validFrom, validUntil); a
 * null validUntil means no end.
 */
package com.telvavex.android

import java.time.Instant

object SubscriptionAccessPolicy {
    fun isValid(status: String, validFrom: String, validUntil: String?, now: Instant): Boolean =
        status == "active" && try {
            val from = Instant.parse(validFrom)
            val to = validUntil?.let(Instant::parse)
            !from.isAfter(now) && (to == null || to.isAfter(now))
        } catch (_: Exception) { false }
}
