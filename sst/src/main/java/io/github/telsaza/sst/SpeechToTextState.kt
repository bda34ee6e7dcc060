package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttTranscriptionResult

/** Immutable UI/application state snapshot. */
data class SpeechToTextState(
    val models: List<SpeechModel> = emptyList(),
    val selectedModel: SpeechModel? = null,
    val selectedModelId: String? = selectedModel?.id,
    val lastResult: SttTranscriptionResult? = null,
    val lifecycle: SpeechLifecycleState = SpeechLifecycleState.OPEN,
    val capabilities: SpeechCapabilities = SpeechCapabilities(),
    val catalog: SpeechCatalogState = SpeechCatalogState.NotLoaded,
    val preparation: SpeechPreparationState = SpeechPreparationState.Idle,
    val recording: SpeechRecordingState = SpeechRecordingState.Idle,
    val input: SpeechInputState = SpeechInputState(),
    val lastRecording: SpeechRecordingArtifact? = null,
    val activeProfileId: String? = null,
)

/**
 * The selected model once its preparation is ready, or null while no model is prepared.
 */
internal val SpeechToTextState.activeModel: SpeechModel?
    get() = selectedModel?.takeIf { preparation == SpeechPreparationState.Ready(it.id) }
