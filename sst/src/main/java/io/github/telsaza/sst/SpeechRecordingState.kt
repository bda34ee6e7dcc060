/*
 * Tracks recording from idle through starting, recording, stopping and transcribing, or a failure
 * with an error.
 */
package io.github.telsaza.sst

/** Recording lifecycle state with input level and elapsed seconds. */
sealed interface SpeechRecordingState {
    data object Idle : SpeechRecordingState
    data object Starting : SpeechRecordingState
    data class Recording(
        val elapsedSeconds: Int,
        val inputLevel: Float,
    ) : SpeechRecordingState {
        /**
         * Invalid values throw IllegalArgumentException when a Recording is built, so callers must
         * clamp the input level to 0..1 first.
         */
        init {
            require(elapsedSeconds >= 0) { "elapsedSeconds must not be negative" }
            require(inputLevel in 0f..1f) { "inputLevel must be between zero and one" }
        }
    }
    data object Stopping : SpeechRecordingState
    data object Transcribing : SpeechRecordingState
    data class Failed(val error: SpeechToTextError) : SpeechRecordingState
}
