/*
 * Tracks when audio last arrived and reports a stall once reads keep coming back empty past the
 * timeout. Call onAudio for every delivery and onEmptyRead for every empty read.
 */
package io.github.telsaza.sst.audio.capture

/**
 * Decides when the microphone has stalled. An injected [nowEpochMs] clock keeps the decision
 * testable without a real clock.
 */
internal class SttCaptureStallDetector(
    private val timeoutMs: Long,
    private val nowEpochMs: () -> Long,
) {
    /**
     * Starts at construction, so a mic that never delivers still stalls after timeoutMs.
     */
    private var lastProgressAt = nowEpochMs()

    /** Any audio delivered (even silence) means the mic ISN'T stalled - push the deadline out. */
    fun onAudio() {
        lastProgressAt = nowEpochMs()
    }

    /**
     * Call this when a read transferred no audio.
     *
     * @return the failure message once no audio has arrived for [timeoutMs], else null.
     */
    fun onEmptyRead(): String? {
        val stalledForMs = nowEpochMs() - lastProgressAt
        // With timeoutMs 5000 and 7300 ms elapsed, the message says 7 s, because integer division
        // truncates.
        return if (stalledForMs >= timeoutMs) {
            "The microphone stopped delivering audio for ${stalledForMs / 1_000} s"
        } else {
            null
        }
    }
}
