/*
 * Exposes the orchestrator's state as a StateFlow and runs model deletion and file transcription
 * against the engine. Deleting a model unloads it and then removes it, clears the active model and
 * setup when they refer to it, and refreshes the catalog. File transcription first waits for any
 * in-flight prepare, then checks the WAV file, fills in the language hint, calls the engine and
 * runs text transforms on the result. Failures come back as Result.failure, but cancellation is
 * rethrown.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.audio.capture.SttWhisperWavValidator
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Default orchestrator implementation with caller-supplied recording started notification.
 *
 * @param engine STT engine implementation for model and transcription operations
 * @param recorder audio recorder for microphone capture
 * @param recordingStartedNotification notification to show while the caller is recording
 * @param autoStopMaxDurationMs auto-stop if recording exceeds this (default 5 min)
 */
class DefaultSttOrchestrator(
    private val engine: SttEnginePort,
    private val recorder: AudioRecorderPort,
    private val playbackCoordinator: AudioPlaybackCoordinatorPort? = null,
    private val recordingStartedNotification: RecordingStartedNotification? = null,
    private val autoStopMaxDurationMs: Long = 5 * 60 * 1000L, // 5 minutes
    private val autoStopSilenceDurationMs: Long = 60_000L, // 60 seconds
    private val autoPauseSilenceDurationMs: Long = DEFAULT_AUTO_PAUSE_SILENCE_DURATION_MS,
    private val config: SttOrchestratorConfig = SttOrchestratorConfig(),
    private val admissionProvider: SttModelAdmissionProvider =
        SttModelAdmissionProvider { SttModelAdmissionPolicy() },
    private val onChunkReady: (SttPcmChunkQueue) -> Unit = {},
) : SttOrchestrator {

    // Engine availability is read once, when the orchestrator is constructed.
    private val _state = MutableStateFlow(
        SttOrchestratorState(
            availability = engine.sttAvailability(),
            recordingConfig = config.recordingConfig,
        )
    )
    override val state: StateFlow<SttOrchestratorState> = _state

    // Guards reads of activePrepareDeferred; transcribeFile takes the deferred under the lock but
    // awaits it outside, so a slow prepare never holds the mutex.
    private val setupMutex = Mutex()
    @Volatile
    private var activeModel: SttEngineResolvedModel? = null

    // When null, no prepare is in flight and transcription goes straight to the active-model
    // check.
    private var activePrepareDeferred: Deferred<Result<Unit>>? = null

    @Volatile
    private var textTransforms: List<SttTextTransform> = emptyList()

    @Volatile
    private var activeProfile: SttDictationProfile? = null

    // Lowest-priority language hint, used only when neither the call options nor the active
    // profile supply one.
    @Volatile
    private var preferredLanguageOverride: String? = null

    companion object

    // A failed require throws IllegalArgumentException, which the catch below turns into
    // Result.failure; the model is unloaded before its files are deleted.
    override suspend fun deleteModel(modelId: String): Result<Unit> = try {
        require(state.value.models.any { it.id == modelId }) { "Unknown STT model: $modelId" }
        engine.unloadModel(modelId).getOrThrow()
        engine.deleteModel(modelId).getOrThrow()
        if (activeModel?.id == modelId) {
            activeModel = null
        }
        publishModelRuntimeState(modelId, SttModelRuntimeUiState(SttModelRuntimeState.NOT_DOWNLOADED))
        // Setup resets only when the deleted model is the selected one, but lastError is cleared
        // either way.
        _state.update { current ->
            current.copy(
                setup = if (current.selectedModelId == modelId) {
                    SttSetupUiState()
                } else {
                    current.setup
                },
                lastError = null,
            )
        }
        refreshCatalog()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun transcribeFile(
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Result<SttTranscriptionResult> = try {
        val prepareDeferred = setupMutex.withLock { activePrepareDeferred }
        // A failed prepare is rethrown here, so transcription stops before the active-model check.
        prepareDeferred?.await()?.getOrThrow()
        val model = checkNotNull(activeModel) { "No active model. Call prepareModel() first." }
        SttWhisperWavValidator.validateWhisperInputFile(audioAbsolutePath)
        val profile = activeProfile
        // For example, with no hint in the options, profile hint "es" and override "en", the
        // effective hint is "es".
        val effectiveOptions = options.copy(
            languageHint = options.languageHint ?: profile?.languageHint ?: preferredLanguageOverride,
        )
        val result = engine.transcribe(model, audioAbsolutePath, effectiveOptions).getOrThrow()
        // Global transforms run first, then the profile's, each taking the previous output; with
        // both lists empty the engine text is returned unchanged.
        val transformed = (textTransforms + profile?.textTransforms.orEmpty()).fold(result.text) { text, transform ->
            transform.apply(text)
        }
        Result.success(result.copy(text = transformed))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // Passes null to the internal start routine.
    override suspend fun startRecording(): Result<Unit> = startRecordingInternal(null)

}
