/*
 * Manages speech-to-text settings and benchmarking for the platform adapters and engine it is
 * given. Setters store their values in volatile fields so other threads see them. Profile,
 * input-device and language changes are also written into a StateFlow of UI state. Benchmarking
 * runs the engine on the active model, records the result under the device fingerprint and model
 * identity, and then emits a diagnostic event. A language change re-derives model recommendations
 * from the models already in state, without calling the engine.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.audio.capture.SttAudioProcessingConfig
import io.github.telsaza.sst.audio.capture.SttInputDevice
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class DefaultSttOrchestrator(
    private val adapters: SttPlatformAdapters,
    private val engine: SttEnginePort,
    private val eventSink: SttEventSink,
    private val benchmarkRecorder: SttBackendBenchmarkRecorder
) : SttOrchestrator {

    /**
     * While this is null, benchmarkSelectedModel returns a failed Result instead of calling the
     * engine.
     */
    @kotlin.concurrent.Volatile
    private var activeModel: SttEngineResolvedModel? = null

    @kotlin.concurrent.Volatile
    private var activeDeviceFingerprint: String = "unknown-device"

    /**
     * Starts as continuous dictation; setAudioProcessing also forwards each new value to the
     * capture adapter.
     */
    @kotlin.concurrent.Volatile
    private var audioProcessing: SttAudioProcessingConfig =
        SttAudioProcessingConfig.ContinuousDictation

    @kotlin.concurrent.Volatile
    private var textTransforms: List<SttTextTransform> = emptyList()

    @kotlin.concurrent.Volatile
    private var outputSink: SttOutputSink? = null

    @kotlin.concurrent.Volatile
    private var activeProfile: SttDictationProfile? = null

    @kotlin.concurrent.Volatile
    private var feedbackPlayer: SttFeedbackPlayer? = null

    @kotlin.concurrent.Volatile
    private var vadConfig: SttVadConfig? = null

    /**
     * Null means the device locale language is used; a non-null value has already been normalized.
     */
    @Volatile
    private var preferredLanguageOverride: String? = null

    /**
     * Changes go through update with copy, which retries atomically, so concurrent edits to
     * different fields are not lost.
     */
    private val _state = MutableStateFlow(SttOrchestratorState())

    override suspend fun benchmarkSelectedModel(
        sampleAudioPath: String,
        backend: SttInferenceBackend
    ): Result<SttBenchmarkResult> = try {
        // checkNotNull throws IllegalStateException, which the Throwable catch below turns into a
        // failed Result.
        val model = checkNotNull(activeModel) { "No active model" }
        // getOrThrow rethrows an engine failure into the same catch, so on failure nothing is
        // recorded or emitted.
        val result = engine.benchmark(model, backend, sampleAudioPath).getOrThrow()
        val fingerprint = activeDeviceFingerprint
        benchmarkRecorder.putBenchmark(
            deviceFingerprint = fingerprint,
            engineId = model.engineId,
            modelId = model.id,
            modelVersion = model.version,
            result = result
        )
        // The event is emitted only after recording, and it is sent for both approved and rejected
        // results.
        eventSink.emit(
            SttDiagnosticEvent.BackendBenchmarkCompleted(
                engineId = model.engineId,
                modelId = model.id,
                backend = result.backend,
                latencyMs = result.latencyMs,
                realtimeFactor = result.realtimeFactor,
                approved = result.approved,
                stable = result.stable,
                failureReason = result.failureReason
            )
        )
        Result.success(result)
    } catch (e: CancellationException) {
        // Cancellation is propagated, every other failure becomes a failed Result
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override fun setAudioProcessing(config: SttAudioProcessingConfig) {
        audioProcessing = config
        // With no capture adapter, the config is only kept in the field.
        adapters.audioCapture?.setAudioProcessing(config)
    }

    override fun setTextTransforms(transforms: List<SttTextTransform>) {
        textTransforms = transforms
    }

    override fun setOutputSink(sink: SttOutputSink?) {
        outputSink = sink
    }

    override fun setActiveProfile(profile: SttDictationProfile?) {
        activeProfile = profile
        // A null profile clears activeProfileId in the state.
        _state.update { it.copy(activeProfileId = profile?.id) }
    }

    override fun setFeedbackPlayer(player: SttFeedbackPlayer?) {
        feedbackPlayer = player
    }

    override fun setVadConfig(config: SttVadConfig?) {
        vadConfig = config
    }

    override suspend fun listInputDevices(): List<SttInputDevice> =
        adapters.inputDevices.listDevices()

    override suspend fun selectInputDevice(deviceId: String): Result<Unit> {
        val result = adapters.inputDevices.selectDevice(deviceId)
        if (result.isSuccess) {
            // The id is read back from the adapter rather than taken from the argument, so the
            // state shows what the adapter actually selected.
            _state.update { it.copy(selectedInputDeviceId = adapters.inputDevices.selectedDeviceId) }
        }
        // A failure sets lastError, using a fallback text when the exception has no message; a
        // success does not clear an earlier lastError.
        result.exceptionOrNull()?.let { error ->
            _state.update {
                it.copy(
                    lastError = SttUiError(error.message ?: "Failed to select input device")
                )
            }
        }
        return result
    }

    /**
     * Sets the preferred language override. The "system" entry drops the override so the
     * device locale is followed again.
     *
     * When models are already known, each model's recommendation is re-derived for the
     * effective language right away (without an engine round-trip) and published to the state.
     */
    override suspend fun setPreferredLanguage(language: String?) {
        // Only the exact string "system" clears the override; every other value, including null,
        // goes through normalizeLanguageTag.
        val normalized = if (language == PREFERRED_LANGUAGE_SYSTEM) {
            null
        } else {
            SttRecommendationPolicy.normalizeLanguageTag(language)
        }
        // Repeating the current value returns early with no state update, for example "system"
        // while no override is set.
        if (preferredLanguageOverride == normalized) return
        preferredLanguageOverride = normalized

        val current = _state.value
        // With no models yet, only the override is stored, and recommendations are derived later.
        if (current.models.isEmpty()) return
        // For example, with no override and a device locale of "es", recommendations use "es" and
        // languageOverrideActive is false.
        val effectiveLanguage = normalized ?: current.deviceProfile?.localeLanguage
        val models = applyModelRecommendations(
            models = current.models,
            localeLanguage = effectiveLanguage,
            deviceProfile = current.deviceProfile,
            languageOverrideActive = normalized != null
        )
        _state.update { it.copy(models = models) }
    }

    companion object {

        private const val PREFERRED_LANGUAGE_SYSTEM: String = "system"
    }
}
