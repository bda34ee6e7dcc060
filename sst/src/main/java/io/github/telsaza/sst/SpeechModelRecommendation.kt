/*
 * A model defaults to the COMPATIBLE section with no reason, and only the RECOMMENDED section
 * counts as recommended.
 */
package io.github.telsaza.sst

/** Recommendation section and optional reason for a speech model. */
data class SpeechModelRecommendation(
    val section: SpeechModelSection = SpeechModelSection.COMPATIBLE,
    val reason: String? = null,
) {
    val isRecommended: Boolean
        get() = section == SpeechModelSection.RECOMMENDED
}
