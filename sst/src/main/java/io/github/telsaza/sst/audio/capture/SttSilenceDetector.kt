/*
 * Decides from level readings and their elapsed times when silence should end a recording; call
 * reset before reusing it.
 */
package io.github.telsaza.sst.audio.capture

/**
 * Reusable silence-based recording stopper. Feed normalized level samples; it flips to `true`
 * once at least [SttVadConfig.minRecordingMs] of audio has been captured AND the utterance has
 * been silent for a continuous [SttVadConfig.silenceTimeoutMs].
 */
public class SttSilenceDetector(private val config: SttVadConfig) {
    private var totalMs: Long = 0
    private var silenceMs: Long = 0

    public fun reset() {
        totalMs = 0
        silenceMs = 0
    }

    /** @return true when recording should stop. */
    public fun onLevel(level: Float, dtMs: Long): Boolean {
        totalMs += dtMs
        // Any level above the threshold clears the silence run, so only unbroken silence counts.
        silenceMs = if (level <= config.silenceThreshold) silenceMs + dtMs else 0
        // With the defaults, eight 200 ms readings at or below 0.06 give 1600 ms on both counters,
        // past 800 and 1500, so this returns true.
        return totalMs >= config.minRecordingMs && silenceMs >= config.silenceTimeoutMs
    }
}
