/*
 * Adapts an SttOrchestrator to the SpeechToText API, turning orchestrator state and results into
 * public models wrapped in SpeechOutcome. Configuration, selection and the closed flag are
 * volatile fields, so every thread reads the latest assignment without locking. The suspend entry
 * points return closedFailure once closed is set, before they touch the orchestrator.
 * Catalog-dependent calls make sure the model list is loaded through availableModels, then read
 * orchestrator.state.value.models to build engine descriptors, backend capabilities or a model
 * resolution.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.orchestrator.SttBenchmarkResult
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.SttOrchestrator

class DefaultSpeechToText(
    initialConfiguration: SpeechRuntimeConfiguration,
    initialSelection: ModelSelection,
    internal val orchestrator: SttOrchestrator,
    private val models: SpeechModelManager,
    private val registeredEngines: List<RegisteredSpeechEngineFactory>,
) : SpeechToText {
    @Volatile
    private var runtimeConfiguration = initialConfiguration

    @Volatile
    private var selection = initialSelection

    /**
     * engineCatalog, benchmark and resolve check this flag first; backendCapabilities does not
     * check it and reads the orchestrator state whatever its value.
     */
    @Volatile
    private var closed = false

    /** Current runtime configuration. */
    internal fun currentRuntimeConfiguration(): SpeechRuntimeConfiguration = runtimeConfiguration

    /** Distinct engines from registered modules and declared bundled descriptors. */
    internal suspend fun engineCatalog(): SpeechOutcome<List<SpeechEngineDescriptor>> {
        if (closed) return closedFailure()
        // The catalog is fetched only when the state lists no models, and its Success value is
        // ignored because descriptors are rebuilt from orchestrator.state after the call.
        if (orchestrator.state.value.models.isEmpty()) {
            when (val catalog = availableModels()) {
                is SpeechOutcome.Failure -> return catalog
                is SpeechOutcome.Success -> Unit
            }
        }
        // Only non-bundled registrations are keyed by factory id; with duplicate ids, associateBy
        // keeps the last one.
        val registeredFactories = registeredEngines
            .filterNot { it.bundled }
            .associateBy { it.factory.id }
        val hasBundledFactory = registeredEngines.any { it.bundled }
        val descriptors = orchestrator.state.value.models
            .groupBy { it.engineId }
            .map { (id, engineModels) ->
                val metadata = engineModels.first()
                val registration = registeredFactories[id]
                SpeechEngineDescriptor(
                    id = id,
                    displayName = registration?.factory?.displayName ?: id,
                    readiness = metadata.engineReadiness.toPublicEngineReadiness(),
                    readinessReason = metadata.engineReadinessReason,
                    modelIds = engineModels.map { it.id },
                    bundled = registration == null && hasBundledFactory,
                )
            }
        return SpeechOutcome.Success(descriptors)
    }

    /** Device-aware capability flags for one discovered model's possible backends. */
    internal fun backendCapabilities(modelId: String): List<SpeechBackendCapability> {
        // An unknown modelId, or a model with null inferenceBackendCapabilities, yields an empty
        // list rather than a failure.
        val model = orchestrator.state.value.models.firstOrNull { it.id == modelId } ?: return emptyList()
        return model.inferenceBackendCapabilities
            ?.map { descriptor ->
                SpeechBackendCapability(
                    backend = descriptor.backend,
                    supportedByDevice = descriptor.backend in
                        orchestrator.state.value.capabilities.supportedInferenceBackends,
                    eligibleByDefault = descriptor.defaultEnabled,
                )
            } ?: emptyList()
    }

    /** Runs selected-model benchmarks on an explicit public result model. */
    internal suspend fun benchmark(
        sampleAudioPath: String,
        backend: SttInferenceBackend,
    ): SpeechOutcome<SpeechBenchmarkResult> {
        if (closed) return closedFailure()
        // A blank or whitespace-only path is rejected with INVALID_AUDIO before the orchestrator
        // is called.
        if (sampleAudioPath.isBlank()) {
            return failure(
                SpeechToTextErrorCode.INVALID_AUDIO,
                "sampleAudioPath must not be blank",
            )
        }
        // The orchestrator result is mapped to the public benchmark model. Any failure is reported
        // as TRANSCRIPTION_FAILED, with a fallback message.
        return orchestrator.benchmarkSelectedModel(sampleAudioPath, backend)
            .map(SttBenchmarkResult::toPublicBenchmark)
            .toOutcome(
                code = SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                fallbackMessage = "Unable to benchmark the selected model.",
            )
    }

    /**
     * Copies each setting onto the orchestrator one property at a time, so another thread can see
     * a mix of old and new values while this runs.
     */
    private fun applyRuntimeConfiguration(configuration: SpeechRuntimeConfiguration) {
        orchestrator.audioProcessing = configuration.audioProcessing
        orchestrator.vadConfig = configuration.vad
        orchestrator.textTransforms = configuration.textTransforms
        orchestrator.activeProfile = configuration.activeProfile
        orchestrator.outputSink = configuration.outputSink
        orchestrator.feedbackPlayer = configuration.feedbackPlayer
    }

    /**
     * An explicit ForLanguage selection wins over preferredLanguage; any other selection falls
     * back to it, and the result may be null.
     */
    private fun effectiveLanguage(): String? =
        (selection as? ModelSelection.ForLanguage)?.language ?: runtimeConfiguration.preferredLanguage

    private fun invalidLanguage(): SpeechOutcome.Failure =
        SpeechOutcome.Failure(
            SpeechToTextError(
                code = SpeechToTextErrorCode.INVALID_CONFIGURATION,
                message = "A valid language tag is required.",
                reason = SpeechModelResolutionReason.INVALID_LANGUAGE,
            ),
        )

    /**
     * The device profile is read from the orchestrator state at call time, not captured at
     * construction.
     */
    private fun resolveCurrent(
        discoveredModels: List<SttModelOption>,
        request: ModelSelection.ForLanguage,
    ): SpeechModelResolution = resolveSpeechModel(
        models = discoveredModels,
        deviceProfile = orchestrator.state.value.deviceProfile,
        language = request.language,
        mode = request.mode,
        allowRiskyModels = request.allowRiskyModels,
        fallbackToBatch = request.fallbackToBatch,
        maximumDownloadBytes = request.maximumDownloadBytes,
        toSpeechModel = { it.toPublicModel() },
    )

    /** Resolves a caller-supplied request against the engine and device catalog currently known by this instance. */
    internal suspend fun resolve(
        request: ModelSelection.ForLanguage,
    ): SpeechOutcome<SpeechModelResolution> {
        if (closed) return closedFailure()
        // The tag is validated before any catalog fetch, so an invalid language never triggers
        // availableModels.
        if (SttRecommendationPolicy.normalizeLanguageTag(request.language) == null) {
            return invalidLanguage()
        }
        // Unlike engineCatalog, this always calls availableModels, then resolves against the
        // state's models rather than the Success value.
        return when (val catalog = availableModels()) {
            is SpeechOutcome.Failure -> catalog
            is SpeechOutcome.Success -> SpeechOutcome.Success(resolveCurrent(orchestrator.state.value.models, request))
        }
    }

}
