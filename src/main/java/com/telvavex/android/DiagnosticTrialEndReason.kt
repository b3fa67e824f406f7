/*
 * Records why a diagnostic trial ended: it completed, was stopped by hand, or was interrupted.
 */
package com.telvavex.android

enum class DiagnosticTrialEndReason {
    COMPLETED,
    MANUALLY_STOPPED,
    INTERRUPTED,
}
