/*
 * Holds whether a model is recommended, its section and an optional reason, defaulting to not
 * recommended and compatible.
 */
package io.github.telsaza.sst.admission

data class SttModelRecommendation(
    val isRecommended: Boolean = false,
    val section: SttModelSection = SttModelSection.COMPATIBLE,
    val reason: String? = null
)
