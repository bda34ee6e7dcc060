/*
 * Tears down a speech-to-text recording that has failed and publishes the result as orchestrator
 * state. Both teardown paths run under NonCancellable, so cleanup finishes even when the caller is
 * cancelled. Each path stops any running audio capture, emits a TranscriptionFailed diagnostic,
 * resets the phase to IDLE with a UI error, and plays the error cue. releaseFailedCapture first
 * fails any live streaming session and then hands the rest of the work to
 * releaseFailedLiveSession.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttFeedbackCue
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttTranscriptionEvent
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DefaultSttOrchestrator(
    private val adapters: SttPlatformAdapters,
    private val eventSink: SttEventSink,
) : SttOrchestrator {

    /**
     * Read only to fill the diagnostic event's model fields; when it is null those fields are
     * emitted as null.
     */
    @Volatile
    private var activeModel: SttEngineResolvedModel? = null

    /**
     * Current live session. Teardown compares against it by identity before clearing it, so a
     * stale session cannot clear a newer one.
     */
    @Volatile
    private var liveStreamingSession: LiveStreamingSession? = null

    @Volatile
    private var feedbackPlayer: SttFeedbackPlayer? = null

    private val _state = MutableStateFlow(SttOrchestratorState())
    /**
     * Read-only view for observers; all changes go through _state.update.
     */
    override val state: StateFlow<SttOrchestratorState> = _state.asStateFlow()

    private suspend fun releaseFailedLiveSession(
        session: LiveStreamingSession,
        error: Throwable,
    ) {
        withContext(NonCancellable) {
            // Stops a failure from an old or already released session from tearing down the
            // current recording.
            if (liveStreamingSession !== session) return@withContext
            // Makes repeated failures no-ops once the phase is no longer RECORDING, so the
            // diagnostic and error cue fire once per recording.
            if (_state.value.recording.phase != SttRecordingPhase.RECORDING) return@withContext

            // Clearing the field before cancelling the PCM source means a re-entrant call fails
            // the identity check above.
            liveStreamingSession = null
            session.pcm.cancel(error)

            val capture = adapters.audioCapture
            if (capture != null && capture.isRecording()) {
                // Failures while stopping the capture are ignored; cancellation is rethrown.
                try {
                    capture.cancel().getOrThrow()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (ignored: Throwable) {
                }
            }

            val model = activeModel
            // The throwable's message becomes both the diagnostic text and the UI error;
            // exceptions without a message get this fixed fallback.
            val message = error.message ?: "Live streaming transcription failed"
            eventSink.emit(
                SttDiagnosticEvent.TranscriptionFailed(
                    model?.id,
                    model?.engineId,
                    model?.selectedInferenceBackend,
                    null,
                    Clock.System.now().toEpochMilliseconds(),
                    message,
                ),
            )
            _state.update {
                it.copy(
                    recording = SttRecordingUiState(SttRecordingPhase.IDLE),
                    currentError = SttUiError(message),
                )
            }
            feedbackPlayer?.play(SttFeedbackCue.Error)
        }
    }

    private suspend fun releaseFailedCapture(reason: String) {
        withContext(NonCancellable) {
            if (_state.value.recording.phase != SttRecordingPhase.RECORDING) return@withContext

            val error = IllegalStateException(reason)
            val session = liveStreamingSession
            // A live session is failed from the consumer side before cleanup: its result completes
            // with the error, and a Failed event is offered without suspending before the channel
            // closes. Its job is then cancelled.
            if (session != null) {
                session.failure = error
                session.result.complete(Result.failure(error))
                session.events.trySend(error.toLiveStreamingFailedEvent())
                session.events.close()
                session.job.cancel()
                // The phase is still RECORDING here and the session is still the current one, so
                // both guards in releaseFailedLiveSession pass. It then does the capture, event
                // and state cleanup, so this path returns early.
                releaseFailedLiveSession(session, error)
                return@withContext
            }

            val capture = adapters.audioCapture
            if (capture != null && capture.isRecording()) {
                // Failures while stopping the capture are ignored; cancellation is rethrown.
                try {
                    capture.cancel().getOrThrow()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (ignored: Throwable) {
                }
            }

            val model = activeModel
            eventSink.emit(
                SttDiagnosticEvent.TranscriptionFailed(
                    model?.id,
                    model?.engineId,
                    model?.selectedInferenceBackend,
                    null,
                    Clock.System.now().toEpochMilliseconds(),
                    reason,
                ),
            )
            // Replaces the whole recording UI state with a fresh IDLE one, which drops any other
            // recording fields.
            _state.update {
                it.copy(
                    recording = SttRecordingUiState(SttRecordingPhase.IDLE),
                    currentError = SttUiError(reason),
                )
            }
            feedbackPlayer?.play(SttFeedbackCue.Error)
        }
    }

    /**
     * Every live-streaming failure maps to TRANSCRIPTION_RUNTIME_FAILED with a fixed recovery
     * hint, whatever the exception type.
     */
    private fun Throwable.toLiveStreamingFailedEvent(): SttTranscriptionEvent.Failed =
        SttTranscriptionEvent.Failed(
            SttError(
                code = SttErrorCode.TRANSCRIPTION_RUNTIME_FAILED,
                message = message ?: "Live streaming transcription failed",
                recoverySuggestion = "Retry after checking the model and microphone configuration.",
            ),
        )

    companion object
}
