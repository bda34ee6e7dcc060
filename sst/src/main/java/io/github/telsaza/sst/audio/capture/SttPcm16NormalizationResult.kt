/*
 * The normalized PCM16 copy, with the metrics from before and after and the gain that was used.
 */
package io.github.telsaza.sst.audio.capture

internal data class SttPcm16NormalizationResult(
    val pcm16Le: ByteArray,
    val before: SttPcm16AudioMetrics,
    val after: SttPcm16AudioMetrics,
    val appliedGain: Double,
    val targetRms: Double,
)
