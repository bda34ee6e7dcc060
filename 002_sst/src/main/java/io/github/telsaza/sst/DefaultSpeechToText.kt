/*
 * Implements the SpeechToText facade on top of an SttOrchestrator, handing this instance to helper
 * controllers for models, input, runtime, engines and backends, and exposing the diagnostic events
 * flow it was given. All background work runs in one supervisor scope on Dispatchers.Default.
 * Construction applies the runtime configuration, launches the preferred-language update, and only
 * then starts collecting orchestrator state. preflight refreshes the engine catalog and folds
 * platform, catalog, selection and recording checks into one report.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.orchestrator.SttOrchestrator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DefaultSpeechToText(
    @Volatile private var selection: ModelSelection,
    private val retryPolicy: PreparationRetryPolicy,
    private val orchestrator: SttOrchestrator,
    private val diagnosticEvents: MutableSharedFlow<SpeechDiagnosticEvent>,
    private val registeredEngines: List<RegisteredSpeechEngineFactory>,
    initialRuntimeConfiguration: SpeechRuntimeConfiguration,
) : SpeechToText {
    /**
     * The SupervisorJob keeps one failed child, such as the language update or the state
     * collector, from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val operationMutex = Mutex()
    private val recordingMutex = Mutex()
    private val mutableState = MutableStateFlow(SpeechToTextState())
    /**
     * preflight checks this flag before any other work and returns closedFailure() once it is set.
     */
    @Volatile
    private var closed = false
    @Volatile
    private var runtimeConfiguration = initialRuntimeConfiguration
    @Volatile
    private var recordingPreparation: Deferred<SpeechOutcome<SpeechModel>>? = null
    private var pendingRecordingStop: Any? = null

    override val state: StateFlow<SpeechToTextState> = mutableState.asStateFlow()
    override val models: SpeechModelManager = DefaultSpeechModelManager(this)
    override val input: SpeechInputController = DefaultSpeechInputController(this)
    override val runtime: SpeechRuntimeController = DefaultSpeechRuntimeController(this)
    override val engines: SpeechEngineCatalog = DefaultSpeechEngineCatalog(this)
    override val backends: SpeechBackendController = DefaultSpeechBackendController(this)
    override val diagnostics: SpeechDiagnostics =
        object : SpeechDiagnostics {
            override val events: SharedFlow<SpeechDiagnosticEvent> = this@DefaultSpeechToText.diagnosticEvents
        }

    init {
        applyRuntimeConfiguration(runtimeConfiguration)
        // This launch returns at once, so setPreferredLanguage may still be running after the
        // constructor has finished.
        scope.launch {
            orchestrator.setPreferredLanguage(effectiveLanguage())
        }
    }

    // Started last so that every member is initialized before orchestrator state is mirrored.
    private val stateCollector =
        scope.launch {
            orchestrator.state.collect(OrchestratorStateCollector(this@DefaultSpeechToText))
        }

    /**
     * Runs its steps in a fixed order: platform check, catalog refresh, catalog check, selection
     * check, recording check. If the refresh throws, the checks built so far are discarded and a
     * Failure is returned instead of a report.
     */
    override suspend fun preflight(): SpeechOutcome<SpeechPreflightReport> {
        if (closed) return closedFailure()
        val checks = mutableListOf<SpeechPreflightCheck>()
        // This snapshot is taken before the refresh, so the platform check sees the capabilities
        // from before discovery, while the recording check uses the refreshed state.
        val initial = orchestrator.state.value
        checks +=
            SpeechPreflightCheck(
                id = "platform.localModels",
                status =
                    if (initial.capabilities.supportsLocalModels) {
                        SpeechPreflightCheckStatus.PASSED
                    } else {
                        SpeechPreflightCheckStatus.BLOCKED
                    },
                message =
                    if (initial.capabilities.supportsLocalModels) {
                        "Local speech models are supported."
                    } else {
                        "Local speech models are not supported on this platform."
                    },
            )
        try {
            orchestrator.refreshCatalog()
        } catch (exception: CancellationException) {
            throw exception
        } catch (throwable: Throwable) {
            return SpeechOutcome.Failure(
                throwable.toPublicError(
                    fallbackCode = SpeechToTextErrorCode.ENGINE_UNAVAILABLE,
                    fallbackMessage = "Unable to discover speech engines.",
                ),
            )
        }
        // The state is read again so the catalog, selection and recording checks reflect what
        // refreshCatalog produced.
        val refreshed = orchestrator.state.value
        checks +=
            SpeechPreflightCheck(
                id = "catalog.models",
                status =
                    if (refreshed.models.isEmpty()) {
                        SpeechPreflightCheckStatus.BLOCKED
                    } else {
                        SpeechPreflightCheckStatus.PASSED
                    },
                message =
                    if (refreshed.models.isEmpty()) {
                        "No speech models are available."
                    } else {
                        "${refreshed.models.size} speech models are available."
                    },
                actionHint = if (refreshed.models.isEmpty()) "Register a supported speech engine." else null,
            )
        // The model is chosen from the refreshed catalog using the selection held at this moment.
        // A null result marks the selection check BLOCKED even when models exist.
        val chosen = chooseModel(refreshed.models, selection)
        checks +=
            SpeechPreflightCheck(
                id = "model.selection",
                status = if (chosen == null) SpeechPreflightCheckStatus.BLOCKED else SpeechPreflightCheckStatus.PASSED,
                message =
                    if (chosen == null) {
                        "No model matches the configured selection policy."
                    } else {
                        "${chosen.displayName} can be selected."
                    },
                actionHint = if (chosen == null) "Change the model selection constraints." else null,
            )
        checks +=
            SpeechPreflightCheck(
                id = "recording.capture",
                status =
                    if (refreshed.capabilities.supportsRecording) {
                        SpeechPreflightCheckStatus.PASSED
                    } else {
                        // Missing microphone support only gives WARNING, because file
                        // transcription can still work without it.
                        SpeechPreflightCheckStatus.WARNING
                    },
                message =
                    if (refreshed.capabilities.supportsRecording) {
                        "Microphone capture is supported."
                    } else {
                        "Microphone capture is unavailable; file transcription may still work."
                    },
            )
        // BLOCKED outranks WARNING, and WARNING outranks READY. For example, checks of PASSED,
        // PASSED, PASSED and WARNING give WARNING, and a single BLOCKED gives BLOCKED.
        val status =
            when {
                checks.any { it.status == SpeechPreflightCheckStatus.BLOCKED } -> SpeechPreflightStatus.BLOCKED
                checks.any { it.status == SpeechPreflightCheckStatus.WARNING } -> SpeechPreflightStatus.WARNING
                else -> SpeechPreflightStatus.READY
            }
        // After a successful refresh the result is always Success, so callers must read the
        // report's status to learn whether the setup is blocked.
        return SpeechOutcome.Success(SpeechPreflightReport(status = status, checks = checks))
    }

}
