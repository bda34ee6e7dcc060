/*
 * Defines the speech-to-text runtime contract and the Builder that assembles it. Builder methods
 * only record configuration, and build() does the work. It normalizes the preferred language and
 * points model storage at the configured directory. It then runs the accumulated engines() blocks
 * against a registry builder seeded with the bundled factory and wraps each created engine in an
 * adapter. Finally it hands a single engine port, or a composite of several, to the orchestrator.
 * Orchestrator diagnostics flow into a buffered shared flow, which the returned
 * DefaultSpeechToText receives along with the selection, retry policy, registry and runtime
 * configuration.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttModelStorage
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.orchestrator.CompositeSttEnginePort
import io.github.telsaza.sst.orchestrator.SttEnginePort
import io.github.telsaza.sst.orchestrator.SttOrchestratorConfig
import io.github.telsaza.sst.orchestrator.createDefaultSttOrchestrator
import io.github.telsaza.sst.orchestrator.createSttEnginePort
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.SttOrchestratorState
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import io.github.telsaza.sst.orchestrator.SttSetupPhase
import java.util.concurrent.CancellationException

/**
 * Entry point and lifecycle owner for speech-to-text.
 *
 * Create an instance with [SpeechToText.create] and configure it through [Builder].
 */
interface SpeechToText {
    /** Current lifecycle and preparation state. */
    val state: StateFlow<SpeechToTextState>

    /** Model management for this runtime. */
    val models: SpeechModelManager

    /** Audio input controller. */
    val input: SpeechInputController

    /** Runtime controls. */
    val runtime: SpeechRuntimeController

    /** Catalog of engines registered on this runtime. */
    val engines: SpeechEngineCatalog

    /** Backend controls for the registered engines. */
    val backends: SpeechBackendController

    /** Diagnostics for this runtime. */
    val diagnostics: SpeechDiagnostics

    /** Runs readiness checks and returns a report. */
    suspend fun preflight(): SpeechOutcome<SpeechPreflightReport>

    /** Prepares an eligible model. */
    suspend fun prepare(): SpeechOutcome<SpeechModel>

    /** Selects a model by id. */
    suspend fun selectModel(modelId: String): SpeechOutcome<Unit>

    /** Transcribes the audio file at an absolute path. */
    suspend fun transcribe(
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): SpeechOutcome<SttTranscriptionResult>

    /** Starts capturing audio. */
    suspend fun startListening(options: ListeningOptions = ListeningOptions()): SpeechOutcome<Unit>

    /**
     * Starts live-microphone streaming.
     *
     * The default implementation fails with [SpeechToTextErrorCode.UNSUPPORTED_FEATURE].
     */
    @ExperimentalSpeechStreamingApi
    suspend fun startListeningStreaming(
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): SpeechOutcome<Flow<SttTranscriptionEvent>> = SpeechOutcome.Failure(SpeechToTextError(
        SpeechToTextErrorCode.UNSUPPORTED_FEATURE,
        "Live microphone streaming is not supported by this implementation.",
        recovery = "Use startListening/stopListening or provide a native streaming engine.",
    ))

    /** Stops capture and transcribes the recording. */
    suspend fun stopListening(options: SttTranscribeOptions = SttTranscribeOptions()): SpeechOutcome<SttTranscriptionResult>

    /** Cancels an active capture. */
    suspend fun cancelListening(): SpeechOutcome<Unit>

    /** Transcribes a file as a stream of transcription events. */
    @ExperimentalSpeechStreamingApi
    fun transcribeStreaming(
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Flow<SttTranscriptionEvent>

    /** Closes the runtime. */
    fun close()

    /**
     * Fluent runtime constructor.
     *
     * `httpClient(factory)` provides the HTTP client passed to the bundled engine.
     * `engines { ... }` customizes the engine registry.
     * `runtime { ... }` configures the runtime configuration.
     * `storage { ... }` sets model, recording, and cache directories.
     * `capture { ... }` configures audio capture.
     */
    class Builder {
        var modelSelection: ModelSelection = ModelSelection.Automatic()
        var preferredLanguage: String? = null
        var retryPolicy: PreparationRetryPolicy = PreparationRetryPolicy()
        // Stays null unless httpClient() is called, and is passed unchanged to createSttEnginePort
        // inside the bundled factory's create lambda.
        private var httpClientFactory: (() -> HttpClient)? = null
        private var runtimeConfiguration: SpeechRuntimeConfiguration = SpeechRuntimeConfiguration()
        private var storageConfiguration: SpeechStorageConfiguration = SpeechStorageConfiguration()
        private var captureConfiguration: SpeechCaptureConfiguration = SpeechCaptureConfiguration()
        // Holds the composition of every engines() block, and null means no block was supplied.
        private var configureEngines: (SpeechEngineRegistryBuilder.() -> Unit)? = null

        /** Supplies the Ktor client factory used by the bundled engines. */
        fun httpClient(factory: () -> HttpClient): Builder = apply { httpClientFactory = factory }

        /** Registers engine factories; repeated calls are applied in order. */
        fun engines(configure: SpeechEngineRegistryBuilder.() -> Unit): Builder = apply {
            // The earlier block is captured before reassignment so the new lambda can run it
            // first. After engines { a() } and engines { b() }, build runs a() then b() on the
            // same registry builder.
            val previous = configureEngines
            configureEngines = {
                previous?.invoke(this)
                configure()
            }
        }

        /** Configures the runtime configuration. */
        fun runtime(configure: SpeechRuntimeConfigurationBuilder.() -> Unit): Builder = apply {
            // Each call seeds the nested builder with the current value, so a later runtime block
            // starts from earlier settings instead of the defaults.
            runtimeConfiguration = SpeechRuntimeConfigurationBuilder(runtimeConfiguration)
                .apply(configure).build()
        }

        /** Configures storage locations. */
        fun storage(configure: SpeechStorageConfigurationBuilder.() -> Unit): Builder = apply {
            // Starts from the current storage configuration, the same layering as runtime().
            storageConfiguration = SpeechStorageConfigurationBuilder(storageConfiguration)
                .apply(configure).build()
        }

        /** Configures audio capture. */
        fun capture(configure: SpeechCaptureConfigurationBuilder.() -> Unit): Builder = apply {
            captureConfiguration = SpeechCaptureConfigurationBuilder(captureConfiguration)
                .apply(configure).build()
        }

        /**
         * Validates the configuration, creates the registered engines, and builds the runtime.
         *
         * If creating any engine fails, the engines created so far are closed.
         */
        fun build(): SpeechToText {
            // Blank values collapse to null, so "  en " becomes "en", while "   " becomes null and
            // fails the check below. That check separates an unset language from a blank one.
            val language = preferredLanguage?.trim()?.takeIf(String::isNotEmpty)
            require(preferredLanguage == null || language != null) {
                "preferredLanguage must be null or non-blank"
            }
            // An unset builder language keeps whatever runtime() configured, and a set one
            // overrides it. This reassigns the builder's own field, so a later build starts from
            // the merged value.
            runtimeConfiguration = runtimeConfiguration.copy(
                preferredLanguage = language ?: runtimeConfiguration.preferredLanguage,
            )
            // Called on SttModelStorage itself and runs before any engine factory is invoked
            // below.
            SttModelStorage.useDirectory(storageConfiguration.modelDirectory)
            // Handed to the registry builder as its starting argument, before any engines() block
            // runs.
            val bundledFactory = LambdaSpeechEngineFactory("bundled", "Bundled speech engines") {
                PortBackedSpeechEngine(createSttEnginePort(httpClientFactory))
            }
            val builder = SpeechEngineRegistryBuilder(bundledFactory)
            configureEngines?.invoke(builder)
            val registry = builder.build()
            // Checked after all engines() blocks have run, so a configuration that leaves nothing
            // registered fails here before any engine is created.
            require(registry.isNotEmpty()) { "At least one speech engine must be registered" }
            val ports = ArrayList<SpeechEnginePortAdapter>()
            try {
                // Engines are created in registry order. Only non-bundled entries pass their
                // factory id as the expected engine id, and bundled entries pass null.
                for (registered in registry) {
                    ports += SpeechEnginePortAdapter(
                        registered.factory.create(),
                        expectedEngineId = registered.factory.id.takeIf { !registered.bundled },
                    )
                }
            } catch (error: Throwable) {
                // Closes every adapter created before the failure, then rethrows the original
                // error unchanged.
                ports.forEach(SpeechEnginePortAdapter::close)
                throw error
            }
            // A single engine is used directly, while two or more are wrapped together in
            // CompositeSttEnginePort.
            val engine: SttEnginePort = if (ports.size == 1) ports.single() else CompositeSttEnginePort(ports)
            // tryEmit never suspends. Up to 128 events buffer for slow collectors, and once the
            // buffer is full tryEmit returns false and drops that event. With no collectors,
            // events are not kept.
            val diagnosticEvents = MutableSharedFlow<SpeechDiagnosticEvent>(extraBufferCapacity = 128)
            val orchestrator = createDefaultSttOrchestrator(
                config = SttOrchestratorConfig(
                    recordingDirectory = storageConfiguration.recordingDirectory,
                    viabilityCacheDirectory = storageConfiguration.viabilityCacheDirectory,
                    backendBenchmarkCacheDirectory = storageConfiguration.backendBenchmarkCacheDirectory,
                    captureSampleRateHz = captureConfiguration.sampleRateHz,
                    captureChannels = captureConfiguration.channels,
                    captureBitsPerSample = captureConfiguration.bitsPerSample,
                    preferInMemoryPcm = captureConfiguration.preferInMemoryPcm,
                ),
                engine = engine,
                onDiagnosticEvent = { event -> diagnosticEvents.tryEmit(event.toPublicDiagnostic()) },
            )
            // Gets the same shared flow that the orchestrator's diagnostic callback emits into.
            return DefaultSpeechToText(
                selection = modelSelection,
                retryPolicy = retryPolicy,
                orchestrator = orchestrator,
                diagnosticEvents = diagnosticEvents,
                registeredEngines = registry,
                initialRuntimeConfiguration = runtimeConfiguration,
            )
        }
    }

    /**
     * create() with no argument builds with all defaults, which still registers the bundled engine
     * factory.
     */
    companion object {
        /** Creates a speech-to-text runtime configured by [configure]. */
        fun create(configure: Builder.() -> Unit = {}): SpeechToText = Builder().apply(configure).build()
    }
}

/*
 * Converts the orchestrator's internal state and model options into the public speech-to-text
 * types, and adds helpers for reading and chaining SpeechOutcome values. toPublicState maps every
 * model through toPublicModel and then works out the preparation, recording and catalog states; it
 * takes lifecycle, input and a catalog fallback from the previous public state. toOutcome turns a
 * Result into an outcome, wrapping failures through toPublicError but rethrowing cancellation. The
 * enum conversions use valueOf on the constant name, so internal and public enums must keep
 * matching constant names, or valueOf throws IllegalArgumentException.
 */
/**
 * Runs the action only for Success and returns the same outcome, so it can be chained with
 * onFailure.
 */
inline fun <T> SpeechOutcome<T>.onSuccess(action: (T) -> Unit): SpeechOutcome<T> {
    if (this is SpeechOutcome.Success) action(value)
    return this
}

/**
 * Runs the action only for Failure and returns the same outcome, the mirror of onSuccess.
 */
inline fun <T> SpeechOutcome<T>.onFailure(action: (SpeechToTextError) -> Unit): SpeechOutcome<T> {
    if (this is SpeechOutcome.Failure) action(error)
    return this
}

fun <T> SpeechOutcome<T>.getOrNull(): T? = when (this) {
    is SpeechOutcome.Success -> value
    is SpeechOutcome.Failure -> null
}

fun SpeechOutcome<*>.errorOrNull(): SpeechToTextError? = when (this) {
    is SpeechOutcome.Success -> null
    is SpeechOutcome.Failure -> error
}

/**
 * Exactly one of the two lambdas runs, so both must return the same result type.
 */
inline fun <T, R> SpeechOutcome<T>.fold(
    onSuccess: (T) -> R,
    onFailure: (SpeechToTextError) -> R,
): R = when (this) {
    is SpeechOutcome.Success -> onSuccess(value)
    is SpeechOutcome.Failure -> onFailure(error)
}

/**
 * A Failure passes through unchanged and transform is never called for it.
 */
inline fun <T, R> SpeechOutcome<T>.map(transform: (T) -> R): SpeechOutcome<R> = when (this) {
    is SpeechOutcome.Success -> SpeechOutcome.Success(transform(value))
    is SpeechOutcome.Failure -> this
}

val SpeechOutcome<*>.isSuccess: Boolean
    get() = this is SpeechOutcome.Success

val SpeechOutcome<*>.isFailure: Boolean
    get() = this is SpeechOutcome.Failure

/**
 * The caller's state is passed in because it can override this option's runtime and decides which
 * inference backends count as available.
 */
internal fun SttModelOption.toPublicModel(state: SttOrchestratorState): SpeechModel {
    // A runtime entry in the state map for this id wins over the option's own runtimeState, which
    // is used only when the map has no entry.
    val runtime = state.modelRuntimeStateById[id] ?: runtimeState
    val publicRuntime = SpeechModelRuntime(
        state = SpeechModelRuntimeState.valueOf(runtime.state.name),
        progressFraction = runtime.progressFraction,
        status = runtime.statusText,
    )
    // A reason is marked structural only when its durability constant is named exactly STRUCTURAL.
    val publicEligibility = SpeechModelEligibility(
        status = SpeechModelEligibilityStatus.valueOf(eligibility.status.name),
        reasons = eligibility.reasons.map { reason ->
            SpeechModelEligibilityReason(
                code = reason.code.name,
                detail = reason.detail,
                isStructural = reason.durability.name == "STRUCTURAL",
            )
        },
    )
    // isInstalled is true only in the READY runtime state, and isEligible is true for every
    // eligibility status except BLOCKED. eligibilityReason takes the first eligibility reason's
    // detail and otherwise falls back to engineReadinessReason. A backend is available only if the
    // platform capabilities list it. supportsStreaming is false only for BATCH execution.
    return SpeechModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        expectedDownloadBytes = requirement.expectedDownloadBytes,
        isRecommended = recommendation.isRecommended,
        isInstalled = runtime.state == SttModelRuntimeState.READY,
        isEligible = eligibility.status != SttModelEligibilityStatus.BLOCKED,
        eligibilityReason = eligibility.reasons.firstOrNull()?.detail ?: engineReadinessReason,
        provider = provider,
        parameters = parameters,
        quantization = quantization,
        languageScope = SpeechModelLanguageScope.valueOf(languageScope.name),
        deviceTarget = SpeechModelDeviceTarget.valueOf(deviceTarget.name),
        recommendation = SpeechModelRecommendation(
            section = SpeechModelSection.valueOf(recommendation.section.name),
            reason = recommendation.reason,
        ),
        runtime = publicRuntime,
        eligibility = publicEligibility,
        engineReadiness = engineReadiness.toPublicEngineReadiness(),
        engineReadinessReason = engineReadinessReason,
        backends = inferenceBackendCapabilities.map { capability ->
            SpeechBackendCapability(
                backend = capability.backend,
                available = capability.backend in state.capabilities.supportedInferenceBackends,
                defaultEnabled = capability.defaultEnabled,
            )
        },
        selectedBackend = selectedInferenceBackend,
        backendSelectionReason = backendSelectionReason,
        languages = languages,
        supportsStreaming = executionMode != SttExecutionMode.BATCH,
    )
}

/**
 * previous supplies the lifecycle, the input settings and the catalog to keep when this state
 * neither lists models nor has an error.
 */
internal fun SttOrchestratorState.toPublicState(previous: SpeechToTextState): SpeechToTextState {
    val publicModels = models.map { it.toPublicModel(this) }
    val selectedModel = publicModels.firstOrNull { it.id == selectedModelId }
    // Any orchestrator error is reported with the code MODEL_PREPARATION_FAILED, whatever step
    // produced it.
    val publicError = error?.let {
        SpeechToTextError(
            code = SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
            message = it.message,
        )
    }
    // The four in-progress setup phases all map to Running. The inner when repeats the phase, and
    // RESOLVING is its catch-all branch.
    val preparation = when (setup.phase) {
        SttSetupPhase.RESOLVING,
        SttSetupPhase.DOWNLOADING,
        SttSetupPhase.VERIFYING,
        SttSetupPhase.ACTIVATING,
        -> SpeechPreparationState.Running(
            ModelPreparationProgress(
                modelId = selectedModelId,
                phase = when (setup.phase) {
                    SttSetupPhase.DOWNLOADING -> ModelPreparationProgress.Phase.DOWNLOADING
                    SttSetupPhase.VERIFYING -> ModelPreparationProgress.Phase.VERIFYING
                    SttSetupPhase.ACTIVATING -> ModelPreparationProgress.Phase.ACTIVATING
                    else -> ModelPreparationProgress.Phase.RESOLVING
                },
                fraction = setup.progressFraction?.toDouble(),
                status = setup.message,
                bytesDownloaded = setup.bytesDownloaded,
                totalBytes = setup.totalBytes,
                artifactId = setup.artifactId,
            ),
        )
        // A READY phase with no selected model id gives Idle, not Ready.
        SttSetupPhase.READY -> selectedModelId?.let(SpeechPreparationState::Ready) ?: SpeechPreparationState.Idle
        // The orchestrator error is used first, then the setup message, then a fixed text, so
        // Failed always carries an error.
        SttSetupPhase.FAILED -> SpeechPreparationState.Failed(
            modelId = selectedModelId,
            error = publicError ?: SpeechToTextError(
                code = SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                message = setup.message ?: "Model preparation failed.",
            ),
        )
        else -> SpeechPreparationState.Idle
    }
    // The when lists every recording phase, so adding a phase requires a branch here.
    val publicRecording = when (recording.phase) {
        SttRecordingPhase.RECORDING -> SpeechRecordingState.Recording(
            elapsedSeconds = recording.elapsedSeconds,
            inputLevel = recording.inputLevel,
        )
        SttRecordingPhase.TRANSCRIBING -> SpeechRecordingState.Transcribing
        SttRecordingPhase.IDLE -> SpeechRecordingState.Idle
    }
    // The order matters: a non-empty model list gives Ready even when an error is set. An error
    // counts only when no models were listed, and publicError is non-null there because it is
    // built from that same error. Otherwise the previous catalog value is kept.
    val catalog = when {
        publicModels.isNotEmpty() -> SpeechCatalogState.Ready(publicModels.size)
        error != null -> SpeechCatalogState.Failed(publicError!!)
        else -> previous.catalog
    }
    return SpeechToTextState(
        models = publicModels,
        selectedModel = selectedModel,
        selectedModelId = selectedModelId,
        lastResult = lastTranscriptionResult,
        lifecycle = previous.lifecycle,
        capabilities = SpeechCapabilities(
            supportsLocalModels = capabilities.supportsLocalModels,
            supportsRecording = capabilities.supportsRecording,
            supportsInputDeviceSelection = capabilities.supportsInputDeviceSelection,
            supportsRealtimeInputMeter = capabilities.supportsRealtimeInputMeter,
            supportedInferenceBackends = capabilities.supportedInferenceBackends,
        ),
        catalog = catalog,
        preparation = preparation,
        recording = publicRecording,
        input = previous.input.copy(selectedDeviceId = selectedInputDeviceId),
        lastRecording = lastRecordingPath?.let(::SpeechRecordingArtifact),
        activeProfileId = activeProfileId,
    )
}

internal fun SttEngineReadiness.toPublicEngineReadiness(): SpeechEngineReadiness =
    SpeechEngineReadiness.valueOf(name)

/**
 * When the throwable is null, the fallback text becomes the message and cause stays null.
 */
internal fun Throwable?.toPublicError(
    code: SpeechToTextErrorCode,
    fallback: String,
): SpeechToTextError = SpeechToTextError(
    code = code,
    message = this?.message ?: fallback,
    cause = this,
)

internal fun <T> Result<T>.toOutcome(
    code: SpeechToTextErrorCode,
    fallback: String,
): SpeechOutcome<T> {
    // A null exception means the Result succeeded, so getOrThrow below returns the value rather
    // than throwing.
    val error = exceptionOrNull()
    return if (error == null) {
        SpeechOutcome.Success(getOrThrow())
    } else {
        // Cancellation must keep propagating instead of becoming a failure outcome
        if (error is CancellationException) throw error
        // Every other exception becomes a Failure with the given code, and its message is used
        // when present.
        SpeechOutcome.Failure(error.toPublicError(code, fallback))
    }
}
