/*
 * One reason behind an eligibility verdict, with a flag marking it as structural or not.
 */
package io.github.telsaza.sst

data class SpeechModelEligibilityReason(
    val code: String,
    val detail: String,
    val isStructural: Boolean,
) {
    /**
     * A blank or whitespace-only code or detail throws IllegalArgumentException when the reason is
     * constructed.
     */
    init {
        require(code.isNotBlank()) { "Speech model eligibility reason code must not be blank" }
        require(detail.isNotBlank()) { "Speech model eligibility reason detail must not be blank" }
    }
}
