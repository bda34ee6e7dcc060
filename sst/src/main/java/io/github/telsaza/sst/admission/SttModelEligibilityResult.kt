/*
 * Pairs an eligibility status with its list of reasons, which defaults to empty.
 */
package io.github.telsaza.sst.admission

data class SttModelEligibilityResult(
    val status: SttModelEligibilityStatus,
    val reasons: List<SttModelEligibilityReason> = emptyList()
)
