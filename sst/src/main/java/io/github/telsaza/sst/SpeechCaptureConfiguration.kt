/*
 * Holds PCM capture settings; the init block throws IllegalArgumentException for any out-of-range
 * value, so every instance is valid.
 */
package io.github.telsaza.sst

/** Audio capture settings, validated on construction. */
data class SpeechCaptureConfiguration(
    val sampleRateHz: Int = 16_000,
    val channels: Int = 1,
    val bitsPerSample: Int = 16,
    val preferInMemoryPcm: Boolean = false,
) {
    init {
        require(sampleRateHz in 8_000..192_000) { "sampleRateHz must be between 8,000 and 192,000" }
        require(channels in 1..2) { "channels must be 1 or 2" }
        // Only these three widths pass, so 8 bits is rejected.
        require(bitsPerSample in setOf(16, 24, 32)) { "bitsPerSample must be 16, 24, or 32" }
    }
}
