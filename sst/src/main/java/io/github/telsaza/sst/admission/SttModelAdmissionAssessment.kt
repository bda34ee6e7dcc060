package io.github.telsaza.sst.admission

/**
 * An admission decision together with the reasons blocking it.
 */
data class SttModelAdmissionAssessment(
    val eligibility: SttModelEligibilityResult,
    val blockingReasons: List<SttModelEligibilityReason> = emptyList(),
)
