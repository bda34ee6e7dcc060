/*
 * Three eligibility outcomes: fully eligible, eligible with risk, or blocked.
 */
package io.github.telsaza.sst.admission

enum class SttModelEligibilityStatus {
    ELIGIBLE,
    ELIGIBLE_WITH_RISK,
    BLOCKED
}
