/*
 * Cleans up a capture buffer in place. One pass measures peak and RMS, and the method may then
 * report the whole buffer as silent. A second pass applies auto gain and optional soft compression
 * above a threshold. The return value is the usable byte count: 0 for removed silence, otherwise
 * length rounded down to whole samples.
 */
package io.github.telsaza.sst.audio.capture

import kotlin.math.abs
import kotlin.math.sqrt

internal object SttPcm16BufferProcessor {
    private const val SilenceRmsThreshold = 0.006
    private const val AutoGainTargetPeak = 18_000
    private const val MaxAutoGain = 4.0
    private const val DynamicThreshold = 16_000.0
    private const val DynamicRatio = 3.0

    fun process(buffer: ByteArray, length: Int, config: SttAudioProcessingConfig): Int {
        // Buffers under one sample, and calls with every stage disabled, pass through untouched.
        if (length < 2) return length
        if (!config.autoGain && !config.silenceRemoval && !config.dynamicNormalization) {
            return length
        }
        val sampleCount = length / 2
        var peak = 0
        var sumSquares = 0.0
        var offset = 0
        repeat(sampleCount) {
            val sample = abs(buffer.readInt16Le(offset).toInt())
            // abs(-32768) is 32768, so the peak is capped at 32767.
            peak = maxOf(peak, sample.coerceAtMost(32767))
            val normalized = buffer.readInt16Le(offset) / 32768.0
            sumSquares += normalized * normalized
            offset += 2
        }

        val rms = sqrt(sumSquares / sampleCount)
        if (config.silenceRemoval && rms < SilenceRmsThreshold) {
            return 0
        }

        // For example, a peak of 6000 gives gain 3.0, and a peak of 3000 gives 6.0 capped to 4.0.
        // Peaks of 0 or at least 18000 keep gain 1.0.
        val gain = if (config.autoGain && peak in 1 until AutoGainTargetPeak) {
            (AutoGainTargetPeak.toDouble() / peak).coerceAtMost(MaxAutoGain)
        } else {
            1.0
        }
        offset = 0
        repeat(sampleCount) {
            var value = buffer.readInt16Le(offset) * gain
            if (config.dynamicNormalization) {
                value = compress(value)
            }
            buffer.writeInt16Le(offset, value.toInt().coerceIn(-32768, 32767).toShort())
            offset += 2
        }
        // For an odd length the trailing byte is left unprocessed and is excluded from the count.
        return sampleCount * 2
    }

    private fun compress(value: Double): Double {
        val sign = when {
            value < 0.0 -> -1.0
            else -> 1.0
        }
        val abs = if (value < 0.0) -value else value
        if (abs <= DynamicThreshold) return value
        // Above 16000 the excess is divided by 3, so 25000 becomes 19000 with its sign kept.
        val compressed = DynamicThreshold + (abs - DynamicThreshold) / DynamicRatio
        return sign * compressed.coerceAtMost(32767.0)
    }
}
