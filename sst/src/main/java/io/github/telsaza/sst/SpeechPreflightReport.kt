/*
 * Pairs the individual preflight checks with one aggregate readiness status.
 */
package io.github.telsaza.sst

/** Aggregate readiness check. */
data class SpeechPreflightReport(
    val status: SpeechPreflightStatus,
    val checks: List<SpeechPreflightCheck>,
) {
    /**
     * Only BLOCKED prevents transcription; WARNING still allows it.
     */
    val canTranscribe: Boolean
        get() = status != SpeechPreflightStatus.BLOCKED
}
