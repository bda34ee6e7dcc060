/*
 * One measurement pass over a PCM16 buffer, as produced by SttPcm16AudioInspector.analyze.
 */
package io.github.telsaza.sst.audio.capture

internal data class SttPcm16AudioMetrics(
    val sampleCount: Long,
    val durationMs: Long,
    val rms: Double,
    val peakAbs: Int,
    val clippingCount: Long,
)
