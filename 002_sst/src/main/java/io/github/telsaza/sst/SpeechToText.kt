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
import io.github.telsaza.sst.orchestrator.SttDiagnosticEvent
import io.github.telsaza.sst.orchestrator.SttEnginePort
import io.github.telsaza.sst.orchestrator.SttOrchestratorConfig
import io.github.telsaza.sst.orchestrator.createDefaultSttOrchestrator
import io.github.telsaza.sst.orchestrator.createSttEnginePort
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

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
                // factory id as the fingerprint input, and bundled entries pass null.
                for (registered in registry) {
                    ports += SpeechEnginePortAdapter(
                        registered.factory.create(),
                        persistenceFingerprintInput = registered.factory.id.takeIf { !registered.bundled },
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
            val diagnosticEvents = MutableSharedFlow<SttDiagnosticEvent>(extraBufferCapacity = 128)
            val orchestrator = createDefaultSttOrchestrator(
                config = SttOrchestratorConfig(
                    workDirectory = storageConfiguration.recordingDirectory,
                    viabilityCacheDirectory = storageConfiguration.viabilityCacheDirectory,
                    backendBenchmarkCacheDirectory = storageConfiguration.backendBenchmarkCacheDirectory,
                    sampleRateHz = captureConfiguration.sampleRateHz,
                    channels = captureConfiguration.channels,
                    bitsPerSample = captureConfiguration.bitsPerSample,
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
                registry = registry,
                runtimeConfiguration = runtimeConfiguration,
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
