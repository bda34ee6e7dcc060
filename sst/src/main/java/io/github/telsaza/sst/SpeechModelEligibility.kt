/*
 * Pairs an eligibility status with its reasons, and only BLOCKED makes a model ineligible.
 */
package io.github.telsaza.sst

data class SpeechModelEligibility(
    val status: SpeechModelEligibilityStatus,
    val reasons: List<SpeechModelEligibilityReason> = emptyList(),
) {
    val isEligible: Boolean
        get() = status != SpeechModelEligibilityStatus.BLOCKED
}
