/*
 * Outcome of a finished trial; the flag is null when no health report arrived.
 */
package com.telvavex.android

data class DiagnosticTrialOutcome(
    val endReason: DiagnosticTrialEndReason,
    val hadRecentHandshake: Boolean?,
)
