/*
 * Recording states for the UI: idle, capturing audio, or transcribing it.
 */
package io.github.telsaza.sst.orchestrator

enum class SttRecordingPhase {
    IDLE,
    RECORDING,
    TRANSCRIBING
}
