/*
 * Eligibility levels, where SpeechModelEligibility treats every level except BLOCKED as eligible.
 */
package io.github.telsaza.sst

enum class SpeechModelEligibilityStatus {
    ELIGIBLE,
    ELIGIBLE_WITH_RISK,
    BLOCKED,
}
