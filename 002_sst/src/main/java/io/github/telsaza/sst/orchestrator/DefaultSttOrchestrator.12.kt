/*
 * Coordinates speech-to-text work: it streams the transcription of an audio file through an engine
 * and emits diagnostic events around it, and it tears down live recording on failure or
 * cancellation. Observers read the recording phase and the last error from a state flow. Both
 * failRecording and cancelRecording read and clear the shared live-session and feedback-player
 * fields. A transcription resolves the model first and runs only when inference is ready. It then
 * reuses or prepares the audio, forwards every engine event under a timeout, and ends with a
 * completed or failed diagnostic.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttFeedbackCue
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

public class DefaultSttOrchestrator(
    private val engine: SttEngine,
    settings: SttSettings,
    roomRepository: SttRoomRepository,
    models: SttModelService,
    private val adapters: SttPlatformAdapters = SttPlatformAdapters(),
    private val eventSink: SttEventSink = LoggingSttEventSink,
    private val enableParakeetSelection: Boolean = false,
    private val startupPolicy: SttEngineStartupPolicy = DefaultSttEngineStartupPolicy,
) : SttOrchestrator {
    /**
     * Marked volatile so a session set or cleared on one thread is seen by the others. Teardown
     * always clears it after cancelling its parts.
     */
    @Volatile
    private var liveStreamingSession: LiveStreamingSession? = null

    /**
     * When this is null, every cue playback is skipped through the safe call.
     */
    @Volatile
    private var feedbackPlayer: SttFeedbackPlayer? = null

    /**
     * Changes go through update, which retries its lambda if another thread changed the value
     * first, so concurrent copy-updates are not lost.
     */
    private val _state = MutableStateFlow(SttOrchestratorState())

    override val state: StateFlow<SttOrchestratorState> = _state.asStateFlow()

    /**
     * Groups what one live recording owns. Teardown cancels the PCM buffer, then the job, then
     * closes the event stream.
     */
    private data class LiveStreamingSession(
        val pcm: PcmLiveAudioBuffer,
        val events: SttLiveTranscriptionEvents,
        val job: kotlinx.coroutines.Job,
    )

    /**
     * Runs teardown in a fixed order: the live session with the same cause, the failure
     * diagnostic, stopping capture, and resetting the state to IDLE with the error. Only then does
     * it either rethrow a cancellation or play the error cue and return a failure. With a null
     * model, the diagnostic's model, engine and backend fields are null.
     */
    private suspend fun <T> failRecording(
        err: Throwable,
        model: SttEngineResolvedModel?,
        audioPath: String?,
    ): Result<T> {
        liveStreamingSession?.let {
            it.pcm.cancel(err)
            it.job.cancel()
            it.events.close(err)
            liveStreamingSession = null
        }
        val msg = err.message ?: "Transcription failed"
        eventSink.emit(
            SttDiagnosticEvent.TranscriptionFailed(
                modelId = model?.id,
                engineId = model?.engineId,
                requestedBackend = model?.selectedInferenceBackend,
                audioPath = audioPath,
                timestampEpochMillis = kotlin.time.Clock.System.now().toEpochMilliseconds(),
                message = msg,
            ),
        )
        // Stop a capture that is still running, even when the caller is being cancelled.
        withContext(NonCancellable) {
            // Capture is cancelled only while it reports recording. A failing cancel is caught, so
            // the state reset below still happens.
            adapters.audioCapture
                ?.takeIf { it.isRecording() }
                ?.let { ac -> suspendRunCatching { ac.cancel().getOrThrow() } }
        }
        // The reset comes before the cancellation rethrow, so observers see IDLE and the message
        // even when the caller was cancelled.
        _state.update {
            it.copy(
                recording = SttRecordingUiState(phase = SttRecordingPhase.IDLE),
                error = SttUiError(message = msg),
            )
        }
        // A cancellation propagates instead of becoming a Result, and it plays no error cue.
        if (err is CancellationException) throw err
        feedbackPlayer?.play(SttFeedbackCue.Error)
        return Result.failure(err)
    }

    /**
     * Returns a cold flow: nothing below runs until it is collected, and each collection repeats
     * the whole resolve-and-transcribe sequence on the streaming IO dispatcher.
     */
    override fun transcribeFileStreaming(
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> =
        flow {
            logSttDiagnostic("flow exec (start catch or collector)")
            // The platform IO hook is invoked only when the platform name is exactly "Android".
            if (SttPlatform.name == "Android") adapters.preparePlatformIo?.invoke()
            val prepared = resolveRuntimeAndModel()
            val modelId = prepared.model.id
            eventSink.emit(
                SttDiagnosticEvent.ModelResolved(
                    modelId = prepared.model.id,
                    engineId = prepared.model.engineId,
                    runtimeId = prepared.runtime.runtimeId,
                    backendId = prepared.runtime.backendId,
                    downloadState = prepared.runtime.downloadState,
                    initState = prepared.runtime.initState,
                    inferenceState = prepared.runtime.inferenceState,
                    errorMessage = prepared.runtime.errorMessage,
                ),
            )

            // This check sits outside the try below, so a model that is not ready throws without
            // emitting a TranscriptionFailed diagnostic.
            if (prepared.runtime.inferenceState != SttInferenceState.Ready) {
                error(prepared.runtime.errorMessage ?: "Selected model is not ready for inference")
            }
            val pathBefore = audioAbsolutePath

            eventSink.emit(
                SttDiagnosticEvent.TranscriptionStarted(
                    modelId = prepared.model.id,
                    engineId = prepared.model.engineId,
                    requestedBackend = prepared.model.selectedInferenceBackend,
                    audioPath = pathBefore,
                    timestampEpochMillis = kotlin.time.Clock.System.now().toEpochMilliseconds(),
                ),
            )

            // Both are filled from engine events during collection, then read after the stream
            // ends to pick the completion or failure path.
            var completedResult: SttEngineTranscriptionResult? = null
            var capturedFailure: Throwable? = null
            try {
                logSttDiagnostic(
                    "peekReusableMaterializedAudio start model=${modelId.value} preferPersistedWav=${adapters.preparePersistedAudioForDecoding != null}",
                )

                // A non-null path from this adapter skips materialization and is passed straight
                // to the engine as a file reference.
                val reusable = adapters.peekReusableMaterializedAudio?.invoke(modelId, pathBefore)
                logSttDiagnostic(
                    "peekReusableMaterializedAudio done model=${modelId.value}",
                )

                val audioRef =
                    if (reusable != null) {
                        SttAudioRef.File(reusable)
                    } else {
                        materializeAudioForTranscription(pathBefore, prepared.model, options.normalizeAudio)
                    }

                logSttDiagnostic(
                    "engine.transcribeStreaming call timeoutMs=$STT_ENGINE_TRANSCRIBE_TIMEOUT_MILLIS options=$options",
                )

                try {
                    // The timeout covers the whole engine stream, including time the collector
                    // spends handling each emitted event.
                    withTimeout(STT_ENGINE_TRANSCRIBE_TIMEOUT_MILLIS) {
                        engine.transcribeStreaming(audioRef, options).collect { event ->
                            if (event is SttTranscriptionEvent.FinalTranscription) {
                                completedResult = event.result
                            } else if (event is SttTranscriptionEvent.Error) {
                                // An Error event does not stop collection. It records the cause,
                                // or wraps the result's message, and is still forwarded.
                                capturedFailure = event.cause ?: IllegalStateException(event.result.errorMessage)
                            }
                            emit(event)
                        }
                    }
                } catch (timeout: TimeoutCancellationException) {
                    logSttDiagnostic(
                        "engine.transcribeStreaming FAILED timeout=${timeout.message} model=${modelId.value}",
                    )
                    // The minutes use integer division, so a limit of 90_000 ms would read as 1
                    // minute.
                    error(
                        "On-device transcription timed out after ${STT_ENGINE_TRANSCRIBE_TIMEOUT_MILLIS / 60_000} minutes. " +
                            "Try a shorter recording or a smaller Whisper preset.",
                    )
                }
            } catch (err: Throwable) {
                logSttDiagnostic("streaming failed ${err::class.simpleName} msg=${err.message}")
                // A failure reported by the engine takes precedence over the thrown error. For
                // example, an Error event followed by a timeout rethrows the engine's cause.
                val resolved = capturedFailure ?: err

                // Clearing both values keeps the post-stream blocks from running, although the
                // throw below already leaves the flow.
                capturedFailure = null
                completedResult = null
                val errMsg = resolved.message ?: "Transcription failed"
                eventSink.emit(
                    SttDiagnosticEvent.TranscriptionFailed(
                        modelId = modelId,
                        engineId = prepared.model.engineId,
                        requestedBackend = prepared.model.selectedInferenceBackend,
                        audioPath = pathBefore,
                        timestampEpochMillis = kotlin.time.Clock.System.now().toEpochMilliseconds(),
                        message = errMsg,
                    ),
                )
                throw resolved
            }

            completedResult?.let { engineResult ->
                logSttDiagnostic("persist future disabled by ownership policy")
            }

            // The completion diagnostic is emitted only when a FinalTranscription event arrived. A
            // stream that ends without one emits neither completed nor failed.
            completedResult?.let { completed ->
                if (adapters.resolverDiagnostics != null) {
                    // The resolver's final model, engine and backend replace the prepared values.
                    // The effective backend falls back to finalBackendId when none is reported.
                    val diagnostics = adapters.resolverDiagnostics.invoke(prepared.model.id, pathBefore)
                    logSttDiagnostic(
                        "transcription diagnostics persisted model=${prepared.model.id.value}",
                    )
                    eventSink.emit(
                        SttDiagnosticEvent.TranscriptionCompleted(
                            modelId = diagnostics.finalModelId,
                            engineId = diagnostics.finalEngineId,
                            requestedBackend = diagnostics.requestedBackend,
                            effectiveBackend =
                                diagnostics.effectiveBackend
                                    ?: diagnostics.finalBackendId,
                            runtimeBackend = diagnostics.runtimeBackend,
                            isFallback = diagnostics.fallbackOccurred,
                            audioPath = pathBefore,
                            timestampEpochMillis = kotlin.time.Clock.System.now().toEpochMilliseconds(),
                            durationMillis = completed.metadata.durationMillis,
                        ),
                    )
                } else {
                    // Without resolver diagnostics, the prepared runtime backend fills both the
                    // effective and runtime fields, and fallback reflects model selection only.
                    eventSink.emit(
                        SttDiagnosticEvent.TranscriptionCompleted(
                            modelId = prepared.model.id,
                            engineId = prepared.model.engineId,
                            requestedBackend = prepared.model.selectedInferenceBackend,
                            effectiveBackend = prepared.runtime.backendId,
                            runtimeBackend = prepared.runtime.backendId,
                            isFallback = prepared.modelSelectionFallbackUsed,
                            audioPath = pathBefore,
                            timestampEpochMillis = kotlin.time.Clock.System.now().toEpochMilliseconds(),
                            durationMillis = completed.metadata.durationMillis,
                        ),
                    )
                }
            }
        }.catch { cause ->
            // Failures are passed on to the collector.
            throw cause
        }.flowOn(sttStreamingIoDispatcher)

    /**
     * The phase is read before anything changes, so the Cancelled cue plays only when recording
     * was not IDLE. If the capture cancel fails, getOrThrow ends the block early, the session and
     * state stay as they were, and the failure is returned as a Result.
     */
    override suspend fun cancelRecording(): Result<Unit> =
        suspendRunCatching {
            val wasRecording = _state.value.recording.phase != SttRecordingPhase.IDLE
            adapters.audioCapture?.cancel()?.getOrThrow()
            liveStreamingSession?.let {
                // Unlike failRecording, the buffer gets its own cancellation cause and the events
                // close without a cause.
                it.pcm.cancel(CancellationException("Live recording cancelled"))
                it.job.cancel()
                it.events.close()
                liveStreamingSession = null
            }
            _state.update { it.copy(recording = SttRecordingUiState(phase = SttRecordingPhase.IDLE)) }
            if (wasRecording) feedbackPlayer?.play(SttFeedbackCue.Cancelled)
        }

    companion object
}
