/*
 * Polls the capture adapter every 32 ms while it records. Each pass checks for a capture failure,
 * clamps and publishes the input level, and feeds that level to the optional silence detector. A
 * failure or a silence trigger hands work to a new coroutine in scope and ends the loop.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttAudioCaptureAdapter
import io.github.telsaza.sst.audio.capture.SttCaptureFailureProvider
import io.github.telsaza.sst.audio.capture.SttSilenceDetector
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Drives the live recording panel and silence auto-stop while [audio] keeps
 * recording: surfaces a capture failure, mirrors the input level into [_state]
 * and fires the silence detector at most once via [autoStopArmed].
 */
internal suspend fun DefaultSttOrchestrator.monitorRecordingLevel(
    audio: SttAudioCaptureAdapter,
    failureProvider: SttCaptureFailureProvider?,
    detector: SttSilenceDetector?,
    autoStopArmed: Ref.BooleanRef,
) {
    while (audio.isRecording) {
        val failure = failureProvider?.captureFailure
        if (failure != null) {
            // Release runs in its own coroutine, and returning ends monitoring immediately.
            scope.launch { releaseFailedCapture(failure) }
            return
        }
        // Clamped so the state always holds a level from 0 to 1, for example 1.3 becomes 1.
        val level = audio.inputLevel.coerceIn(0f, 1f)
        _state.update { current ->
            current.copy(recording = current.recording.copy(inputLevel = level))
        }
        // The 32L passed to the detector matches the 32 ms poll delay below.
        if (detector != null && !autoStopArmed.element && detector.onLevel(level, 32L)) {
            // The flag is set before launching, so a caller sharing this ref sees auto-stop as
            // already used.
            autoStopArmed.element = true
            scope.launch {
                try {
                    stopRecordingAndTranscribe()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    // Stop failures are ignored.
                }
            }
            // Polling ends once the stop has been handed off.
            return
        }
        delay(32.milliseconds)
    }
}
