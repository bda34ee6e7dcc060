/*
 * Recording snapshot for the UI, defaulting to idle with zero elapsed seconds and input level.
 */
package io.github.telsaza.sst.orchestrator

data class SttRecordingUiState(
    val phase: SttRecordingPhase = SttRecordingPhase.IDLE,
    val elapsedSeconds: Int = 0,
    val inputLevel: Float = 0f
)
