/*
 * Measures RMS, peak and clipping over a little-endian PCM16 buffer. From those numbers it derives
 * a single gain that lifts quiet audio toward a target RMS without pushing the peak past a
 * headroom limit. normalizeForWhisper analyzes the input, applies the gain to a fresh array, then
 * analyzes the result so the caller gets before and after metrics. Gain is never below 1.0, so
 * audio is never attenuated.
 */
package io.github.telsaza.sst.audio.capture

import kotlin.math.sqrt

internal object SttPcm16AudioInspector {
    private const val Int16Scale = 32768.0
    private const val Int16Max = Short.MAX_VALUE.toInt()
    private const val Int16Min = Short.MIN_VALUE.toInt()
    /**
     * Samples whose magnitude is at or above this count as clipped.
     */
    private const val ClippingThreshold = 32_760
    private const val TargetRms = 0.070
    private const val SilenceRmsFloor = 0.0001
    private const val MaxPositiveGain = 4.0
    private const val PeakHeadroom = 30_000.0

    fun analyze(
        pcm16Le: ByteArray,
        sampleRateHz: Int,
    ): SttPcm16AudioMetrics {
        require(sampleRateHz > 0) { "sampleRateHz must be positive" }
        require(pcm16Le.size % 2 == 0) { "PCM16 payload must be aligned to 16-bit samples" }
        val sampleCount = pcm16Le.size / 2
        if (sampleCount == 0) {
            return SttPcm16AudioMetrics(
                sampleCount = 0,
                durationMs = 0,
                rms = 0.0,
                peakAbs = 0,
                clippingCount = 0,
            )
        }

        var sumSquares = 0.0
        var peakAbs = 0
        var clippingCount = 0L
        for (i in 0 until sampleCount) {
            val sample = readInt16Le(pcm16Le, i * 2)
            // -32768 becomes 32768 here, so peakAbs can exceed Int16Max by one.
            val abs = sample.absInt16()
            if (abs > peakAbs) {
                peakAbs = abs
            }
            if (abs >= ClippingThreshold) {
                clippingCount++
            }
            // Dividing by 32768 maps full scale to magnitude 1.0, which is the scale TargetRms and
            // SilenceRmsFloor use.
            val normalized = sample / Int16Scale
            sumSquares += normalized * normalized
        }

        return SttPcm16AudioMetrics(
            sampleCount = sampleCount.toLong(),
            durationMs = sampleCount.toLong() * 1_000L / sampleRateHz,
            rms = sqrt(sumSquares / sampleCount),
            peakAbs = peakAbs,
            clippingCount = clippingCount,
        )
    }

    fun normalizeForWhisper(
        pcm16Le: ByteArray,
        sampleRateHz: Int,
    ): SttPcm16NormalizationResult {
        val before = analyze(pcm16Le, sampleRateHz)
        val gain = recommendedGain(before)
        val normalized = if (gain == 1.0) {
            // Even at unity gain a copy is returned, so the result never aliases the input.
            pcm16Le.copyOf()
        } else {
            ByteArray(pcm16Le.size).also { output ->
                var offset = 0
                while (offset < pcm16Le.size) {
                    // toInt truncates toward zero before clamping to the 16-bit range.
                    val scaled = (readInt16Le(pcm16Le, offset) * gain)
                        .toInt()
                        .coerceIn(Int16Min, Int16Max)
                    writeInt16Le(output, offset, scaled)
                    offset += 2
                }
            }
        }
        return SttPcm16NormalizationResult(
            pcm16Le = normalized,
            before = before,
            after = analyze(normalized, sampleRateHz),
            appliedGain = gain,
            targetRms = TargetRms,
        )
    }

    private fun recommendedGain(metrics: SttPcm16AudioMetrics): Double {
        // Empty or near-silent input, input already at target loudness and an all-zero peak all
        // keep unity gain.
        if (metrics.sampleCount == 0L || metrics.rms < SilenceRmsFloor) {
            return 1.0
        }
        if (metrics.rms >= TargetRms) {
            return 1.0
        }
        if (metrics.peakAbs <= 0) {
            return 1.0
        }
        val rmsGain = TargetRms / metrics.rms
        val peakSafeGain = PeakHeadroom / metrics.peakAbs
        // For example, rms 0.01 and peak 10000 give rmsGain 7.0, peakSafeGain 3.0 and a cap of
        // 4.0, so the result is 3.0. A peak above 30000 would make peakSafeGain fall below 1, and
        // the floor then restores 1.0.
        return minOf(rmsGain, peakSafeGain, MaxPositiveGain).coerceAtLeast(1.0)
    }

    private fun readInt16Le(
        bytes: ByteArray,
        offset: Int,
    ): Int {
        val value = (bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() and 0xff shl 8)
        // Sign-extends the 16-bit value: 0xFFFF becomes -1.
        return if (value and 0x8000 != 0) value - 0x10000 else value
    }

    private fun writeInt16Le(
        bytes: ByteArray,
        offset: Int,
        value: Int,
    ) {
        bytes[offset] = (value and 0xff).toByte()
        bytes[offset + 1] = (value shr 8 and 0xff).toByte()
    }

    private fun Int.absInt16(): Int = if (this < 0) -this else this
}
