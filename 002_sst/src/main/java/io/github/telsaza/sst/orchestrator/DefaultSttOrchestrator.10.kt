/*
 * Stops an in-progress recording by moving the orchestrator state to the transcribing phase,
 * playing a feedback cue, stopping the platform audio capture, and emitting diagnostic events
 * through the event sink before and after the stop. Volatile fields hold the active model, the
 * live streaming session and the feedback player, which the stop path reads. Capture diagnostics
 * are collected only when the capture adapter also implements the diagnostics provider interface.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttAudioCaptureDiagnosticsProvider
import io.github.telsaza.sst.core.SttFeedbackCue
import io.github.telsaza.sst.core.SttFeedbackPlayer
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DefaultSttOrchestrator(
    private val adapters: SttPlatformAdapters,
    private val eventSink: SttEventSink
) : SttOrchestrator {
    /**
     * Supplies the fallback model id for diagnostics, and is passed to failRecording when stopping
     * fails.
     */
    @Volatile
    private var activeModel: SttEngineResolvedModel? = null

    @Volatile
    private var liveStreamingSession: LiveStreamingSession? = null

    /**
     * When null, no feedback cue is played.
     */
    @Volatile
    private var feedbackPlayer: SttFeedbackPlayer? = null

    private val _state = MutableStateFlow(SttOrchestratorState())

    companion object

    override suspend fun stopRecordingCapture(): Result<String> {
        val outputPath = runCatching {
            val audio = adapters.audioCapture ?: error("Recording is not supported on this platform")
            check(audio.isRecording()) { "Recorder is not running" }

            // The phase is set before the stop call, so observers already see transcribing even if
            // the stop later fails.
            _state.update { it.copy(recording = it.recording.copy(phase = SttRecordingPhase.TRANSCRIBING)) }
            feedbackPlayer?.play(SttFeedbackCue.Transcribing)

            // The selected model id takes precedence over the active model's id, and orEmpty keeps
            // the event field non-null when neither is set.
            val modelId = (state.value.selectedModelId ?: activeModel?.id).orEmpty()
            val stopRequestedAt = Clock.System.now().toEpochMilliseconds()
            val diagnosticsBeforeStop = (audio as? SttAudioCaptureDiagnosticsProvider)?.captureSnapshot()
            eventSink.emit(
                SttDiagnosticEvent.RecordingCaptureStopRequested(
                    modelId = modelId,
                    requestedAtEpochMs = stopRequestedAt,
                    diagnosticsBytesWritten = diagnosticsBeforeStop?.bytesWritten,
                    diagnosticsLastWriteEpochMs = diagnosticsBeforeStop?.lastBufferWriteEpochMs,
                    outputPath = diagnosticsBeforeStop?.outputPath
                )
            )

            val stopStartedAt = Clock.System.now().toEpochMilliseconds()
            // Snapshot the session before stop() so its PCM queue is finished
            // whether or not the stop call fails.
            val streamingSession = liveStreamingSession
            val outputPath = try {
                audio.stop().getOrThrow()
            } finally {
                streamingSession?.pcm?.finish()
            }
            val stopCompletedAt = Clock.System.now().toEpochMilliseconds()
            val diagnosticsAfterStop = (audio as? SttAudioCaptureDiagnosticsProvider)?.captureSnapshot()
            // Post-stop diagnostics are preferred; if the after-snapshot or one of its fields is
            // null, the pre-stop value is reported instead.
            eventSink.emit(
                SttDiagnosticEvent.RecordingCaptureStopped(
                    modelId = modelId,
                    outputPath = outputPath,
                    stopStartedAtEpochMs = stopStartedAt,
                    stopCompletedAtEpochMs = stopCompletedAt,
                    stopDurationMillis = stopCompletedAt - stopStartedAt,
                    bytesWritten = diagnosticsAfterStop?.bytesWritten ?: diagnosticsBeforeStop?.bytesWritten,
                    lastWriteEpochMs = diagnosticsAfterStop?.lastBufferWriteEpochMs ?: diagnosticsBeforeStop?.lastBufferWriteEpochMs
                )
            )
            outputPath
        }.getOrElse { err ->
            return failRecording(err, activeModel, null)
        }
        // This line runs only when every step succeeded, because any thrown error has already
        // returned early through failRecording.
        return Result.success(outputPath)
    }

}
