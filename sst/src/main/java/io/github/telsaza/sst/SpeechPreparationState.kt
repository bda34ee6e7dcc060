/*
 * Tracks model preparation as idle, running with progress, ready for a model, or failed with an
 * error.
 */
package io.github.telsaza.sst

/** Model preparation status. */
sealed interface SpeechPreparationState {
    data object Idle : SpeechPreparationState

    data class Running(
        val progress: ModelPreparationProgress,
    ) : SpeechPreparationState

    data class Ready(
        val modelId: String,
    ) : SpeechPreparationState

    /**
     * Unlike Ready, the model id may be null here.
     */
    data class Failed(
        val modelId: String?,
        val error: SpeechToTextError,
    ) : SpeechPreparationState
}
