/*
 * Builds the speech-to-text model catalog for the current device and publishes it through a state
 * flow. refreshCatalog first samples the device probe, then reloads the per-fingerprint viability
 * cache under a mutex. For each engine model it derives a requirement profile, evaluates
 * admission, adjusts the result with hysteresis and cached preflight data, picks an inference
 * backend and emits diagnostic events. The resulting options are normalized and ranked by
 * language, then written in one atomic state update. That update keeps any runtime states the
 * state already holds.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttCapabilityEvaluator
import io.github.telsaza.sst.admission.SttModelRequirementProfile
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.admission.SttModelViabilityCacheEntry
import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.core.SttInferenceBackend
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The engine, probe and store are required collaborators, while preflight, the download worker and
 * the viability cache port may be absent; every collaborator arrives through the constructor.
 */
class DefaultSttOrchestrator(
    private val engine: SttEnginePort,
    private val deviceProbe: SttDeviceProbe,
    private val modelStore: SttModelStore,
    private val preflight: SttPreflightRunner?,
    private val onnxDownloadWorker: SttOnnxDownloadWorker?,
    private val eventSink: SttEventSink = SttNoopEventSink,
    private val eventSeverityPolicy: SttEventSeverityPolicy = SttDefaultEventSeverityPolicy,
    private val backendSelector: SttInferenceBackendSelector = SttDefaultInferenceBackendSelector(),
    private val scope: CoroutineScope,
    private val viabilityCachePort: SttViabilityCachePort? = null,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val downloadPollIntervalMs: Long = 350L,
    private val downloadTerminalTimeoutMs: Long = 180_000L,
    private val preflightTimeoutMs: Long = 180_000L,
    private val onDownloadQueued: ((String) -> Unit)? = null
) : SttOrchestrator {
    /**
     * The initial state records only whether the engine reports an implementation; the model list
     * stays empty until refreshCatalog runs.
     */
    private val _state = MutableStateFlow(
        SttOrchestratorState(engineAvailable = engine.implementationAvailable)
    )
    /**
     * Callers get a read-only view, so every state change goes through _state inside this class.
     */
    override val state: StateFlow<SttOrchestratorState> = _state

    @Volatile
    private var activeModel: SttEngineResolvedModel? = null
    /**
     * Guards the fingerprint and preflight cache so that they are swapped as a pair.
     */
    private val viabilityCacheMutex = Mutex()
    @Volatile
    private var preflightCache: Map<String, SttModelViabilityCacheEntry> = emptyMap()
    @Volatile
    private var activeDeviceFingerprint: String = ""
    @Volatile
    private var isSwitchingModel = false

    @Volatile
    override var preferredLanguageOverride: String? = null

    /**
     * Probes the device, evaluates each model's eligibility and inference backend,
     * and publishes the resulting model list into the state flow.
     */
    override suspend fun refreshCatalog() {
        // The sampled window supplies both the profile and the low-heap sample counts that the
        // hysteresis step needs.
        val sampledProbe = sampleProbeWindow()
        val profile = sampledProbe.profile
        // Both fields are set under the lock, so another holder of the mutex never sees a new
        // fingerprint paired with the old device's cache.
        viabilityCacheMutex.withLock {
            activeDeviceFingerprint = profile.deviceFingerprint
            preflightCache = loadViabilityCache(profile.deviceFingerprint)
        }
        // Each engine model becomes one SttModelOption, and the steps below run once per model in
        // list order.
        val modelsRaw = engine.listModels().map { model ->
            val requirement = SttModelRequirementProfile(
                expectedDownloadBytes = model.expectedSizeBytes,
                complexity = model.complexity,
                requiredAbis = model.requiredAbis,
                estimatedRuntimeMultiplier = model.estimatedRuntimeMultiplier
                    ?.toDouble()
                    ?: runtimeMultiplierFor(model.complexity, profile.platform),
                minFreeRamBytes = model.minFreeRamBytes
                    ?: minFreeRamFor(model.complexity, profile.platform),
                minFreeStorageBytes = model.minFreeStorageBytes ?: (64L * 1024L * 1024L),
                minTotalRamBytes = model.minTotalRamBytes,
                recommendedTotalRamBytes = model.recommendedTotalRamBytes,
                blockOnLowRamDevice = model.blockOnLowRamDevice
            )
            // isCurrentlyLoaded is true only when this model is the active one and setup has
            // reached READY.
            val assessment = SttCapabilityEvaluator.evaluateAdmission(
                profile = profile,
                requirement = requirement,
                isCurrentlyLoaded = activeModel?.id == model.id && _state.value.setup.phase == SttSetupPhase.READY
            )
            // The raw admission result is adjusted here using the sampled low-heap count and
            // whether a model switch is in progress.
            val admissionWithHysteresis = applyHysteresis(
                modelId = model.id,
                eligibility = assessment.eligibility,
                blockingReasons = assessment.blockingReasons,
                lowHeapSamples = sampledProbe.lowHeapSamples,
                sampleCount = sampledProbe.sampleCount,
                isSwitchingModel = isSwitchingModel
            )
            // Returns null when the current device fingerprint has no preflight entry for this
            // model.
            val cached = preflightCache[model.id]
            val effectiveEligibility = resolveEffectiveEligibility(admissionWithHysteresis, cached)
            // Takes the larger of scaled download size and the RAM floor. For example, 100 MiB ×
            // 2.5 gives 250 MiB; with a 300 MiB floor the result is 300 MiB. A null download size
            // counts as 0, so the floor alone applies.
            val requiredRamForLoadBytes = maxOf(
                ((requirement.expectedDownloadBytes ?: 0L) * requirement.estimatedRuntimeMultiplier).toLong(),
                requirement.minFreeRamBytes
            )
            // All byte values are reported in whole MiB through integer division, so 1.9 MiB shows
            // as 1, and a null value stays null.
            eventSink.emit(
                SttDiagnosticEvent.EligibilityEvaluated(
                    modelId = model.id,
                    status = effectiveEligibility.status,
                    platform = profile.platform,
                    androidHeapAvailableMb = profile.availableHeapBytes?.let { it / (1024L * 1024L) },
                    androidHeapMaxMb = profile.maxHeapBytes?.let { it / (1024L * 1024L) },
                    androidMemoryClassMb = profile.memoryClassMb,
                    androidLargeMemoryClassMb = profile.largeMemoryClassMb,
                    desktopFreeRamMb = profile.availableRamBytes?.let { it / (1024L * 1024L) },
                    freeStorageMb = profile.freeStorageBytes?.let { it / (1024L * 1024L) },
                    complexity = requirement.complexity,
                    runtimeMultiplier = requirement.estimatedRuntimeMultiplier,
                    minFreeRamMb = requirement.minFreeRamBytes / (1024L * 1024L),
                    requiredRamMb = requiredRamForLoadBytes / (1024L * 1024L),
                    sampledLowHeapSamples = sampledProbe.lowHeapSamples,
                    sampledWindowSize = sampledProbe.sampleCount,
                    reasonDetails = effectiveEligibility.reasons.map { reason -> reason.detail }
                )
            )
            // This call always asks for AUTO, so the selector alone decides the backend from the
            // declared capabilities, artifacts and runtime backends.
            val backendSelection = backendSelector.select(
                request = SttBackendSelectionRequest(
                    engineId = model.engineId,
                    modelId = model.id,
                    modelVersion = model.version,
                    platform = profile.platform,
                    deviceFingerprint = profile.deviceFingerprint,
                    preferredBackend = SttInferenceBackend.AUTO,
                    inferenceBackendCapabilities = model.inferenceBackendCapabilities,
                    availableArtifactIds = model.availableArtifactIds,
                    runtimeAvailableBackends = model.runtimeAvailableBackends
                )
            )
            // Rejection events are emitted before the BackendSelected event, so sinks see every
            // discarded candidate first.
            backendSelection.rejectedCandidates.forEach { rejected ->
                eventSink.emit(
                    SttDiagnosticEvent.BackendCandidateRejected(
                        engineId = model.engineId,
                        modelId = model.id,
                        backend = rejected.backend,
                        reason = rejected.reason
                    )
                )
            }
            eventSink.emit(
                SttDiagnosticEvent.BackendSelected(
                    engineId = model.engineId,
                    modelId = model.id,
                    selectedBackend = backendSelection.backend,
                    selectionSource = backendSelection.source,
                    reason = backendSelection.reason
                )
            )

            SttModelOption(
                id = model.id,
                displayName = model.displayName,
                engineId = model.engineId,
                version = model.version,
                provider = SttModelMetadata.providerFor(model.engineId),
                parameters = SttModelMetadata.parametersFor(model.id),
                quantization = SttModelMetadata.quantizationFor(model.id),
                languageHint = model.languageHint,
                languageScope = if (model.languages.isNotEmpty()) {
                    // A non-empty language list takes precedence over the declared scope.
                    languageScopeFor(model.languages)
                } else {
                    model.languageScope
                },
                deviceTarget = model.deviceTarget,
                requirement = requirement,
                readiness = model.readiness,
                readinessReason = model.readinessReason,
                runtimeState = _state.value.modelRuntimeStateById[model.id]
                    ?: SttModelRuntimeUiState(model.installState),
                eligibility = effectiveEligibility,
                inferenceBackendCapabilities = model.inferenceBackendCapabilities,
                selectedInferenceBackend = backendSelection.backend,
                backendSelectionReason = backendSelection.reason,
                backendSelectionSource = backendSelection.source,
                availableArtifactIds = model.availableArtifactIds,
                languages = model.languages
                    .mapNotNullTo(mutableSetOf()) { SttRecommendationPolicy.normalizeLanguageTag(it) },
                executionMode = model.executionMode
            )
        }
        // The override language wins over the device locale, and the flag tells the recommendation
        // step which of the two was used.
        val models = normalizeModelEligibility(modelsRaw).applyModelRecommendations(
            locale = preferredLanguageOverride ?: profile.localeLanguage,
            profile = profile,
            languageOverride = preferredLanguageOverride != null
        )

        // update retries the lambda if the state changed meanwhile, so runtime states are merged
        // against the newest value. If any earlier step throws, this block never runs and the
        // previous state stays.
        _state.update { current ->
            // Keep runtime states already tracked in the state; fall back to the catalog's own state.
            val runtimeStates = models.associate { model ->
                model.id to (current.modelRuntimeStateById[model.id] ?: model.runtimeState)
            }
            current.copy(
                profile = profile,
                models = models,
                preflightResults = preflightCache.mapValues { it.value.result },
                modelRuntimeStateById = runtimeStates,
                lastError = null
            )
        }
    }

}
