/*
 * Starts microphone capture for the speech-to-text API by checking the orchestrator's
 * capabilities, recording phase and setup phase, then asking the orchestrator to record. Both
 * start methods run under one shared mutex, so two callers cannot both pass the idle check and
 * start at once. Before starting capture, each method sets the recording state in the shared
 * mutable state flow to Starting. If the model is not ready, it is prepared first, or in the
 * background for plain listening.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import io.github.telsaza.sst.orchestrator.SttSetupPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.Volatile

class DefaultSpeechToText(
    internal val orchestrator: SttOrchestrator,
    private val scope: CoroutineScope,
    private val recordingMutex: Mutex,
    internal val mutableState: MutableStateFlow<SpeechToTextState>,
) : SpeechToText {
    /**
     * Holds the background preparation started by the WHILE_CAPTURING timing, so it can be
     * cancelled if capture then fails to start.
     */
    @Volatile
    private var recordingPreparation: Deferred<SpeechOutcome<SpeechModel>>? = null
    /**
     * When true, both start methods return the closed failure before they touch the orchestrator.
     */
    @Volatile
    private var closed: Boolean = false
    override suspend fun startListening(options: ListeningOptions): SpeechOutcome<Unit> =
        recordingMutex.withLock {
            if (closed) return closedFailure()
            if (!orchestrator.state.value.capabilities.supportsRecording) {
                return failure(
                    SpeechToTextErrorCode.RECORDING_UNAVAILABLE,
                    "Microphone recording is not supported on this platform.",
                )
            }
            if (orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE) {
                return failure(SpeechToTextErrorCode.BUSY, "A recording operation is already active.")
            }
            // Set before preparation, so observers see Starting even while a model prepares for a
            // long time.
            mutableState.update { it.copy(recordingState = SpeechRecordingState.Starting) }
            if (orchestrator.state.value.setup.phase != SttSetupPhase.READY) {
                // BEFORE_CAPTURE waits for preparation and returns its failure. WHILE_CAPTURING
                // launches preparation in the scope and goes straight on to capture.
                when (options.modelPreparation) {
                    ModelPreparationTiming.BEFORE_CAPTURE ->
                        when (val prepared = prepare()) {
                            is SpeechOutcome.Success -> Unit
                            is SpeechOutcome.Failure -> return prepared
                        }
                    ModelPreparationTiming.WHILE_CAPTURING ->
                        recordingPreparation = scope.async { prepare() }
                }
            }
            val outcome = orchestrator.startRecording().toOutcome(
                defaultCode = SpeechToTextErrorCode.RECORDING_FAILED,
                defaultMessage = "Unable to start microphone capture.",
            )
            // If capture fails, any background preparation is cancelled so it does not keep
            // running on its own.
            if (outcome is SpeechOutcome.Failure) recordingPreparation?.cancel()
            outcome
        }

    @ExperimentalSpeechStreamingApi
    override suspend fun startListeningStreaming(
        options: SttTranscribeOptions,
    ): SpeechOutcome<Flow<SttTranscriptionEvent>> =
        recordingMutex.withLock {
            if (closed) return closedFailure()
            if (!orchestrator.state.value.capabilities.supportsRecording) {
                return failure(
                    SpeechToTextErrorCode.RECORDING_UNAVAILABLE,
                    "Microphone recording is not supported on this platform.",
                )
            }
            if (orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE) {
                return failure(SpeechToTextErrorCode.BUSY, "A recording operation is already active.")
            }
            mutableState.update { it.copy(recordingState = SpeechRecordingState.Starting) }
            // Streaming has no timing option: an unready model is always prepared before capture
            // begins.
            if (orchestrator.state.value.setup.phase != SttSetupPhase.READY) {
                when (val prepared = prepare()) {
                    is SpeechOutcome.Success -> Unit
                    is SpeechOutcome.Failure -> return prepared
                }
            }
            orchestrator.startRecordingStreaming(options).toOutcome(
                defaultCode = SpeechToTextErrorCode.RECORDING_FAILED,
                defaultMessage = "Unable to start native streaming microphone transcription.",
            )
        }

}
