/*
 * Counts whole seconds for as long as the capture adapter reports recording, and writes each new
 * count into the recording part of the orchestrator state.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttAudioCaptureAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.milliseconds

/** Counts recording seconds once per second while [audio] keeps recording. */
internal suspend fun DefaultSttOrchestrator.countRecordingElapsed(audio: SttAudioCaptureAdapter) {
    // Local counter, so every call starts again from zero.
    var elapsedSeconds = 0
    while (audio.isRecording) {
        // The check happens before the sleep, so one last tick can still be published after
        // recording stops.
        delay(1000.milliseconds)
        elapsedSeconds += 1
        _state.update { current ->
            current.copy(
                recording = current.recording.copy(elapsedSeconds = elapsedSeconds),
            )
        }
    }
}
