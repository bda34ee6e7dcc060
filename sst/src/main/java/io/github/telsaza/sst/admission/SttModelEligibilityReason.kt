/*
 * Pairs a reason code with free-text detail, and its durability defaults to TRANSIENT.
 */
package io.github.telsaza.sst.admission

data class SttModelEligibilityReason(
    val code: SttModelEligibilityReasonCode,
    val detail: String,
    val durability: SttEligibilityDurability = SttEligibilityDurability.TRANSIENT,
)
