/*
 * Starts and stops voice recordings and publishes their progress as a single state flow, which is
 * built once from the platform adapters and config. Starting a recording checks that capture is
 * supported and that a usable model is selected, then starts capture, emits a diagnostic event and
 * switches the UI to recording. It then launches a timer coroutine and an input-meter coroutine on
 * a private scope. Stopping fetches the captured recording and hands it to transcription. Failures
 * come back as Result.failure and set a UI error, while coroutine cancellation still propagates.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.audio.capture.SttAudioCaptureAdapter
import io.github.telsaza.sst.audio.capture.SttAudioCaptureConfig
import io.github.telsaza.sst.audio.capture.SttAudioProcessingConfig
import io.github.telsaza.sst.audio.capture.SttCaptureFailureProvider
import io.github.telsaza.sst.audio.capture.SttPcmChunkQueue
import io.github.telsaza.sst.audio.capture.SttSilenceDetector
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttFeedbackCue
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlin.jvm.Volatile
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Coordinates audio capture, model selection and transcription of recordings.
 */
class DefaultSttOrchestrator(
    private val adapters: SttPlatformAdapters,
    private val config: SttOrchestratorConfig = SttOrchestratorConfig()
) : SttOrchestrator {

    companion object

    private val eventSink = SttEventSink(config.eventSink)
    /**
     * A SupervisorJob keeps a failure in the timer or meter coroutine from cancelling its sibling
     * or the scope itself.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * These fields are volatile because they are replaced from suspend calls and read by
     * coroutines running on Dispatchers.Default threads.
     */
    @Volatile private var recordingTimerJob: Job? = null
    @Volatile private var inputMeterJob: Job? = null
    @Volatile private var audioProcessing: SttAudioProcessingConfig = SttAudioProcessingConfig()
    @Volatile private var feedbackPlayer: SttFeedbackPlayer? = null
    @Volatile private var vadConfig: SttVadConfig? = null

    /**
     * Model statuses are resolved only once here, from the models directory under the configured
     * policy.
     */
    private val _state = MutableStateFlow(
        SttOrchestratorState(
            availability = adapters.availability,
            engineVariant = adapters.engineVariant,
            modelPolicy = config.modelPolicy,
            models = resolveModelStatuses(config.modelsDirectory, config.modelPolicy),
            resolvedExecution = config.execution
        )
    )
    override val state: StateFlow<SttOrchestratorState> = _state

    /**
     * Each precondition throws through error or check: capture must be supported, a model must be
     * selected and present in the list, and it must not be BLOCKED. The catch below turns the
     * throw into a failed Result.
     */
    private suspend fun startRecordingInternal(pcmChunkQueue: SttPcmChunkQueue): Result<Unit> {
        val result = try {
            val audio: SttAudioCaptureAdapter = adapters.audioCapture
                ?: error("Recording is not supported on this platform")
            val selectedId = state.value.selectedModelId ?: error("No model selected")
            val model = state.value.models.firstOrNull { it.id == selectedId }
                ?: error("Selected model not found")
            check(model.eligibility.status != SttModelEligibilityStatus.BLOCKED) {
                "Selected model is blocked on this device"
            }
            // The file name is the current epoch milliseconds, so two starts in the same
            // millisecond resolve to the same path.
            val recordingPath = config.recordingDirectory.resolve(
                "chat-${Clock.System.now().toEpochMilliseconds()}.wav"
            )
            val captureConfig: SttAudioCaptureConfig = SttAudioCaptureConfig(
                recordingPath,
                config.captureSampleRateHz,
                config.captureChannels,
                config.captureBitsPerSample,
                config.preferInMemoryPcm,
                pcmChunkQueue
            )
            // Processing settings are pushed before start, so capture begins with them already
            // applied.
            audio.setAudioProcessing(audioProcessing)
            // getOrThrow turns a failed start into an exception, so no event, state change or job
            // follows.
            audio.start(captureConfig).getOrThrow()

            eventSink.emit(
                SttDiagnosticEvent.RecordingCaptureStarted(
                    selectedId,
                    recordingPath.toString(),
                    Clock.System.now().toEpochMilliseconds(),
                    captureConfig.sampleRateHz,
                    captureConfig.channels,
                    captureConfig.bitsPerSample
                )
            )
            // Clearing error removes any message left by an earlier failed start.
            _state.update {
                it.copy(
                    recordingUi = SttRecordingUiState(phase = SttRecordingPhase.RECORDING),
                    error = null
                )
            }
            feedbackPlayer?.play(SttFeedbackCue.RecordingStarted)

            // The previous timer is cancelled before being replaced, so only one timer runs at a
            // time.
            recordingTimerJob?.cancel()
            recordingTimerJob = scope.launch {
                runRecordingTimer(audio)
            }

            inputMeterJob?.cancel()
            // With no VAD config, the detector is null and silence cannot stop the recording.
            val detector: SttSilenceDetector? = vadConfig?.let { SttSilenceDetector(it) }
            // Shared with the input meter so silence only stops the recording once armed.
            var autoStopArmed = false
            // Capture failures are reported to the meter only when the adapter also implements
            // SttCaptureFailureProvider.
            val failureProvider: SttCaptureFailureProvider? = audio as? SttCaptureFailureProvider
            inputMeterJob = scope.launch {
                monitorInputLevel(
                    audio,
                    failureProvider,
                    detector,
                    isAutoStopArmed = { autoStopArmed },
                    armAutoStop = { autoStopArmed = true }
                )
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as an ordinary start failure.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // onFailure returns the same Result after recording the message, falling back to a generic
        // text when the message is null.
        return result.onFailure { err ->
            _state.update {
                it.copy(error = SttUiError(err.message ?: "Failed to start recording"))
            }
        }
    }

    /**
     * If stopping the capture fails, that failure is returned and transcription is never
     * attempted.
     */
    override suspend fun stopRecordingAndTranscribe(options: SttTranscribeOptions): Result<SttTranscriptionResult> =
        stopRecordingCapture().fold(
            onSuccess = { transcribeCapturedRecording(it, options) },
            onFailure = { Result.failure(it) }
        )

}
