/*
 * Appends zero-valued silence after a sample buffer, and converts an unpadded sample count to
 * milliseconds at the fixed rate.
 */
package io.github.telsaza.sst.engine.parakeetonnx

internal const val ParakeetSampleRateHz = 16_000
internal const val ParakeetTrailingSilenceMs = 1_000

/**
 * Pads Parakeet samples with trailing silence.
 */
internal fun appendParakeetTrailingSilence(
    samples: FloatArray,
    sampleRateHz: Int = ParakeetSampleRateHz,
    trailingSilenceMs: Int = ParakeetTrailingSilenceMs,
): FloatArray {
    if (samples.isEmpty() || trailingSilenceMs <= 0) {
        return samples
    }

    // 16,000 Hz for 1,000 ms gives 16,000 samples; multiplying as Long avoids Int overflow.
    val paddingSamples = ((sampleRateHz.toLong() * trailingSilenceMs) / 1_000L).toInt()
    if (paddingSamples <= 0) {
        return samples
    }

    // New arrays start zeroed, so only the front needs copying.
    return FloatArray(samples.size + paddingSamples).also { padded ->
        samples.copyInto(padded)
    }
}

internal fun parakeetOriginalDurationMs(sampleCount: Int): Long =
    sampleCount * 1_000L / ParakeetSampleRateHz
