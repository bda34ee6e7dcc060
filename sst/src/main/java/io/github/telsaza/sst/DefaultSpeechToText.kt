/*
 * Implements the SpeechToText facade on top of an SttOrchestrator, handing this instance to helper
 * controllers for models, input, runtime, engines and backends, and exposing the diagnostic events
 * flow it was given. All background work runs in one supervisor scope on Dispatchers.Default.
 * Construction applies the runtime configuration, launches the preferred-language update, and only
 * then starts collecting orchestrator state. preflight refreshes the engine catalog and folds
 * platform, catalog, selection and recording checks into one report.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelSection
import io.github.telsaza.sst.admission.SttPreparationMode
import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.orchestrator.SttBenchmarkResult
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.SttOrchestratorState
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import io.github.telsaza.sst.orchestrator.SttSetupPhase
import io.github.telsaza.sst.orchestrator.toRecommendationCandidate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultSpeechToText(
    /**
     * Volatile so that reads outside the mutexes see the latest value written by select.
     */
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
    /**
     * Serializes prepare() calls, so catalog refresh, selection and preparation never interleave
     * between two callers.
     */
    private val operationMutex = Mutex()
    private val recordingMutex = Mutex()
    private val mutableState = MutableStateFlow(SpeechToTextState())
    /**
     * preflight checks this flag before any other work and returns closedFailure() once it is set.
     * engineCatalog, benchmark and resolve check this flag first; backendCapabilities does not
     * check it and reads the orchestrator state whatever its value.
     * When true, both start methods return the closed failure before they touch the orchestrator.
     */
    @Volatile
    private var closed = false
    /**
     * Volatile so that a configuration written by updateRuntime on one thread is visible to
     * readers on other threads; it is always replaced whole, never changed in place.
     */
    @Volatile
    private var runtimeConfiguration = initialRuntimeConfiguration
    /**
     * Holds the background preparation started by the WHILE_CAPTURING timing, so it can be
     * cancelled if capture then fails to start.
     */
    @Volatile
    private var recordingPreparation: Deferred<SpeechOutcome<SpeechModel>>? = null
    /**
     * Token of the stop currently waiting on preparation, or null when no stop is waiting. It is
     * compared by identity, so only the call that set it can claim or release it.
     */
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
     * Copies each orchestrator state into mutableState until close cancels the collection.
     */
    private class OrchestratorStateCollector(
        private val owner: DefaultSpeechToText,
    ) : FlowCollector<SttOrchestratorState> {
        override suspend fun emit(value: SttOrchestratorState) {
            // The previous public state is passed into the mapping, so the new public state can build
            // on it rather than start from scratch.
            owner.mutableState.update { current -> value.toPublicState(current) }
        }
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
                code = "platform.localModels",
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
                    code = SpeechToTextErrorCode.ENGINE_UNAVAILABLE,
                    fallback = "Unable to discover speech engines.",
                ),
            )
        }
        // The state is read again so the catalog, selection and recording checks reflect what
        // refreshCatalog produced.
        val refreshed = orchestrator.state.value
        checks +=
            SpeechPreflightCheck(
                code = "catalog.models",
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
                recovery = if (refreshed.models.isEmpty()) "Register a supported speech engine." else null,
            )
        // The model is chosen from the refreshed catalog using the selection held at this moment.
        // A null result marks the selection check BLOCKED even when models exist.
        val chosen = chooseModel(refreshed.models, selection)
        checks +=
            SpeechPreflightCheck(
                code = "model.selection",
                status = if (chosen == null) SpeechPreflightCheckStatus.BLOCKED else SpeechPreflightCheckStatus.PASSED,
                message =
                    if (chosen == null) {
                        "No model matches the configured selection policy."
                    } else {
                        "${chosen.displayName} can be selected."
                    },
                recovery = if (chosen == null) "Change the model selection constraints." else null,
            )
        checks +=
            SpeechPreflightCheck(
                code = "recording.capture",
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

    /*
     * Adapts an SttOrchestrator, assembled from platform-supplied pieces, to the public SpeechToText
     * API. prepare() runs entirely under one mutex in a fixed order: it validates the language and
     * selection constraints, refreshes the catalog, chooses a model, selects it in the orchestrator,
     * then prepares it with retries and backoff. Results come back as a SpeechOutcome, either the
     * prepared public model or a typed error, while coroutine cancellation is always rethrown rather
     * than wrapped.
     */
    override suspend fun prepare(): SpeechOutcome<SpeechModel> = operationMutex.withLock {
        // Checked before any state is touched, so a closed instance returns a failure without
        // marking the catalog as loading.
        if (closed) return@withLock closedFailure()
        mutableState.update { it.copy(catalog = SpeechCatalogState.Loading) }
        try {
            // A language that is present but cannot be normalized is rejected; a null language
            // skips this check.
            if (effectiveLanguage() != null &&
                SttRecommendationPolicy.normalizeLanguageTag(effectiveLanguage()) == null
            ) {
                return@withLock invalidLanguage()
            }
            // The preferred language is set before the refresh so that the model list read on the
            // next lines reflects it.
            orchestrator.setPreferredLanguage(effectiveLanguage())
            orchestrator.refreshCatalog()
            val models = orchestrator.state.value.models
            // One snapshot of the volatile selection is used for the whole call, even if another
            // thread replaces it meanwhile.
            val currentSelection = selection
            if (currentSelection is ModelSelection.ForLanguage) {
                if (SttRecommendationPolicy.normalizeLanguageTag(currentSelection.language) == null) {
                    return@withLock invalidLanguage()
                }
                // A null cap means no download limit; zero or any negative value is rejected as a
                // configuration error.
                currentSelection.maximumDownloadBytes?.let { maximumBytes ->
                    if (maximumBytes <= 0) {
                        return@withLock failure(
                            SpeechToTextErrorCode.INVALID_CONFIGURATION,
                            "maximumDownloadBytes must be positive.",
                        )
                    }
                }
                val resolution = resolveCurrent(models, currentSelection)
                if (resolution is SpeechModelResolution.Unavailable) {
                    return@withLock SpeechOutcome.Failure(
                        SpeechToTextError(
                            code = SpeechToTextErrorCode.NO_ELIGIBLE_MODEL,
                            message = "Cannot resolve a speech model: ${resolution.reason}",
                            resolutionReason = resolution.reason,
                        ),
                    )
                }
            }
            // When no model matches, an Exact selection reports UNKNOWN_MODEL with its id, and
            // every other selection kind reports NO_ELIGIBLE_MODEL.
            val selectedOption = chooseModel(models, currentSelection) ?: return@withLock when (currentSelection) {
                is ModelSelection.Exact -> failure(
                    SpeechToTextErrorCode.UNKNOWN_MODEL,
                    "Unknown speech model: ${currentSelection.modelId}",
                    recovery = "Use models.list() to inspect the live catalog.",
                )
                else -> failure(
                    SpeechToTextErrorCode.NO_ELIGIBLE_MODEL,
                    "No compatible local speech model is available on this device.",
                    recovery = "Change ModelSelection constraints or install a compatible engine.",
                )
            }
            orchestrator.selectModel(selectedOption.id)

            // Cancellation keeps propagating; any other preparation failure is mapped to a typed
            // error and retried with backoff until the attempts run out.
            var lastError: SpeechToTextError? = null
            var delayMillis = retryPolicy.initialDelayMillis

            // Example: with initial delay 500, multiplier 2.0, maximum 1500 and 4 attempts, the
            // waits are 500, 1000 and 1500 (2000 capped), with no wait after the fourth attempt.
            repeat(retryPolicy.maximumAttempts) { attemptIndex ->
                val result = orchestrator.prepareModel(selectedOption.id, SttPreparationMode.SAFE)
                if (result.isSuccess) {
                    // State is read again after preparation so the returned model carries its
                    // updated status, falling back to the option chosen before preparation.
                    val preparedOption = orchestrator.state.value.models.firstOrNull { it.id == selectedOption.id }
                    val preparedModel = preparedOption?.toPublicModel(orchestrator.state.value)
                        ?: selectedOption.toPublicModel(orchestrator.state.value)
                    return@withLock SpeechOutcome.Success(preparedModel)
                }

                val failure = result.exceptionOrNull()
                if (failure is CancellationException) throw failure
                lastError = failure.toPublicError(
                    code = SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                    fallback = "Model preparation failed.",
                )
                val isLastAttempt = attemptIndex == retryPolicy.maximumAttempts - 1
                if (!isLastAttempt) {
                    delay(delayMillis)
                    delayMillis = (delayMillis * retryPolicy.backoffMultiplier)
                        .coerceAtMost(retryPolicy.maximumDelayMillis.toDouble())
                        .toLong()
                }
            }

            // lastError is assigned on every failed attempt; with zero attempts the loop never
            // runs, checkNotNull throws, and the catch below maps that to
            // MODEL_PREPARATION_FAILED.
            return@withLock SpeechOutcome.Failure(
                checkNotNull(lastError),
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            failure(
                code = SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                message = "Unable to prepare local speech recognition.",
                cause = error,
            )
        }
    }

    /*
     * Adapts an SttOrchestrator to the public SpeechToText API. Each call first checks the closed flag
     * and its arguments, then drives the orchestrator and turns its state and results into
     * SpeechOutcome values, and
     * transcription prepares the engine itself when setup is not ready.
     */
    override suspend fun selectModel(modelId: String): SpeechOutcome<Unit> {
        if (closed) return closedFailure()
        if (modelId.isBlank()) {
            return failure(
                SpeechToTextErrorCode.UNKNOWN_MODEL,
                "modelId must not be blank",
            )
        }

        return try {
            // The catalog is fetched only when it is empty, so the first selection can still find
            // known ids.
            if (orchestrator.state.value.models.isEmpty()) {
                orchestrator.refreshCatalog()
            }
            if (orchestrator.state.value.models.none { it.id == modelId }) {
                return failure(
                    SpeechToTextErrorCode.UNKNOWN_MODEL,
                    "Unknown speech model: $modelId",
                )
            }
            // Selecting the model that is already chosen is allowed during recording. Switching to
            // a different id is refused unless the recording phase is IDLE.
            if (
                modelId != orchestrator.state.value.selectedModelId &&
                orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE
            ) {
                return failure(
                    SpeechToTextErrorCode.BUSY,
                    "Cannot switch speech models while recording or transcribing.",
                    recovery = "Stop or cancel the recording first.",
                )
            }

            selection = ModelSelection.Exact(modelId)
            orchestrator.setPreferredLanguage(effectiveLanguage())
            orchestrator.selectModel(modelId)
            // The new public state is derived from the orchestrator snapshot combined with the
            // previous public state.
            mutableState.update { orchestrator.state.value.toPublicState(it) }
            SpeechOutcome.Success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SpeechOutcome.Failure(
                e.toPublicError(
                    SpeechToTextErrorCode.ENGINE_UNAVAILABLE,
                    "Unable to select the speech model.",
                ),
            )
        }
    }

    override suspend fun transcribe(
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): SpeechOutcome<SttTranscriptionResult> {
        if (closed) return closedFailure()
        if (audioAbsolutePath.isBlank()) {
            return failure(
                SpeechToTextErrorCode.INVALID_AUDIO,
                "audioAbsolutePath must not be blank",
            )
        }
        // Preparation runs only when setup is not READY, so later calls skip it.
        if (orchestrator.state.value.setup.phase != SttSetupPhase.READY) {
            // A failed preparation is returned as is; a successful one lets transcription go on.
            when (val prepared = prepare()) {
                is SpeechOutcome.Failure -> return prepared
                is SpeechOutcome.Success -> Unit
            }
        }
        // Orchestrator errors are mapped to TRANSCRIPTION_FAILED unless the result carries its own
        // error.
        return orchestrator.transcribeFile(audioAbsolutePath, options).toOutcome(
            SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
            "Audio transcription failed.",
        )
    }

    /*
     * Starts microphone capture for the speech-to-text API by checking the orchestrator's
     * capabilities, recording phase and setup phase, then asking the orchestrator to record. Both
     * start methods run under one shared mutex, so two callers cannot both pass the idle check and
     * start at once. Before starting capture, each method sets the recording state in the shared
     * mutable state flow to Starting. If the model is not ready, it is prepared first, or in the
     * background for plain listening.
     */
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
            mutableState.update { it.copy(recording = SpeechRecordingState.Starting) }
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
                code = SpeechToTextErrorCode.RECORDING_FAILED,
                fallback = "Unable to start microphone capture.",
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
            mutableState.update { it.copy(recording = SpeechRecordingState.Starting) }
            // Streaming has no timing option: an unready model is always prepared before capture
            // begins.
            if (orchestrator.state.value.setup.phase != SttSetupPhase.READY) {
                when (val prepared = prepare()) {
                    is SpeechOutcome.Success -> Unit
                    is SpeechOutcome.Failure -> return prepared
                }
            }
            orchestrator.startRecordingStreaming(options).toOutcome(
                code = SpeechToTextErrorCode.RECORDING_FAILED,
                fallback = "Unable to start native streaming microphone transcription.",
            )
        }

    /*
     * Listening ends here. A
     * recording is stopped in two phases, each under recordingMutex. The first stops capture and
     * stores a token for this call. Any pending model preparation is then awaited outside the lock,
     * and the second phase rechecks the token before the captured audio is transcribed. Every path
     * that abandons the stop cancels the preparation and the orchestrator's recording, so no capture
     * is left pending.
     */
    override suspend fun stopListening(
        options: SttTranscribeOptions,
    ): SpeechOutcome<SttTranscriptionResult> {
        // Identifies this stop request so a later cancel or restart can tell it apart.
        val stopToken = Any()
        var preparation: Deferred<SpeechOutcome<SpeechModel>>?
        val audioPath = recordingMutex.withLock {
            if (closed) return closedFailure()
            if (orchestrator.state.value.recording.phase != SttRecordingPhase.RECORDING) {
                return failure(
                    SpeechToTextErrorCode.INVALID_STATE,
                    "No microphone recording is active.",
                )
            }
            // Published before capture stops, so observers see Stopping even if stopping fails or
            // is cancelled.
            mutableState.update { it.copy(recording = SpeechRecordingState.Stopping) }
            val capturedPath = try {
                orchestrator.stopRecordingCapture()
            } catch (error: CancellationException) {
                // If the caller is cancelled mid-stop, no transcription will follow, so the
                // preparation is dropped before the cancellation propagates.
                recordingPreparation?.cancel()
                recordingPreparation = null
                throw error
            }
            capturedPath.getOrElse { error ->
                recordingPreparation?.cancel()
                recordingPreparation = null
                return SpeechOutcome.Failure(
                    error.toPublicError(
                        SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                        "Unable to finish microphone capture.",
                    ),
                )
            }.also {
                // The token and a snapshot of the preparation are taken while still under the
                // lock, so they match the capture just stopped.
                pendingRecordingStop = stopToken
                preparation = recordingPreparation
            }
        }
        var preparationCompleted = false
        try {
            // Awaited outside the lock so that a cancel or restart can take recordingMutex
            // meanwhile. A null preparation gives a null result, which is not a Failure, so
            // transcription goes ahead directly.
            val preparedModel = preparation?.await()
            return recordingMutex.withLock {
                // From here on, a cancellation means transcription was already under way, so the
                // catch block rethrows it instead of releasing the recording.
                preparationCompleted = true
                if (closed) return closedFailure()
                // If another operation cleared or replaced the token while preparation was
                // awaited, this stop no longer owns the recording and must not transcribe it.
                if (pendingRecordingStop !== stopToken) {
                    return failure(
                        SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                        "Recording was cancelled before transcription.",
                    )
                }
                pendingRecordingStop = null
                recordingPreparation = null
                if (preparedModel is SpeechOutcome.Failure) {
                    // A failed preparation leaves nothing to transcribe with, so the captured
                    // recording is discarded before the failure is returned as-is.
                    orchestrator.cancelRecording()
                    return preparedModel
                }
                orchestrator.transcribeCapturedRecording(audioPath, options).toOutcome(
                    code = SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                    fallback = "Unable to finish microphone transcription.",
                )
            }
        } catch (error: CancellationException) {
            if (!preparationCompleted) {
                // Release the pending recording even though this coroutine is being cancelled.
                withContext(NonCancellable) {
                    recordingMutex.withLock {
                        // The release runs only if this call still owns the stop; a later stop or
                        // cancel that took over keeps its own state.
                        if (pendingRecordingStop === stopToken) {
                            pendingRecordingStop = null
                            recordingPreparation?.cancel()
                            recordingPreparation = null
                            orchestrator.cancelRecording()
                        }
                    }
                }
                // Throws if the caller itself was cancelled. If the exception came from the
                // awaited preparation being cancelled while the caller stays active, the call
                // returns a failure instead.
                currentCoroutineContext().ensureActive()
                return failure(
                    SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                    "Model preparation was cancelled before transcription.",
                )
            }
            // Cancellation during transcription propagates unchanged; the token and preparation
            // were already cleared at that point.
            throw error
        }
    }

    /*
     * Exposes an SttOrchestrator through the public SpeechToText API, turning its results and
     * exceptions into SpeechOutcome values and mirroring its internal state into a public state flow.
     * A background coroutine copies each orchestrator state into mutableState until close. The closed
     * flag is checked at the start of each operation and again for each streamed event. close stops
     * the collector, any pending preparation, the orchestrator and the scope in one pass.
     */
    override suspend fun cancelListening(): SpeechOutcome<Unit> =
        recordingMutex.withLock {
            // A closed client returns a CLOSED failure rather than throwing.
            if (closed) return@withLock closedFailure()
            pendingRecordingStop = null
            // A pending preparation is cancelled and dropped before the recording is cancelled, so
            // it cannot finish later against a cancelled capture.
            recordingPreparation?.cancel()
            recordingPreparation = null
            orchestrator.cancelRecording().toOutcome(
                SpeechToTextErrorCode.RECORDING_FAILED,
                "Unable to cancel microphone capture.",
            )
        }

    @ExperimentalSpeechStreamingApi
    override fun transcribeStreaming(
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> {
        // This runs when the method is called, so a blank path throws IllegalArgumentException
        // before any Flow exists.
        require(audioAbsolutePath.isNotBlank()) { "audioAbsolutePath must not be blank" }
        return flow {
            // The flow is cold, so these checks run again on every collection, not just once when
            // the flow is built.
            currentCoroutineContext().ensureActive()
            if (closed) throw closedFailure().error.asException()
            // A model must already be active; without one, collection fails with an exception
            // carrying MODEL_PREPARATION_FAILED.
            // The orchestrator state is read directly, so a preparation that has just finished
            // counts before the background collector mirrors it.
            orchestrator.state.value.toPublicState(mutableState.value).activeModel
                ?: throw failure(
                    SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                    "Prepare a speech model before starting transcription.",
                ).error.asException()

            // The orchestrator streams through its own active model, which is the one checked above.
            val events = orchestrator.transcribeFileStreaming(
                audioAbsolutePath = audioAbsolutePath,
                options = options,
            )
            events.collect { event ->
                if (closed) throw CancellationException("SpeechToText client was closed")
                emit(event)
            }
        }
    }

    override fun close() {
        // A second call returns at once.
        if (closed) return
        closed = true
        stateCollector.cancel()
        recordingPreparation?.cancel()
        orchestrator.close()
        // This runs after the collector is cancelled, so a late orchestrator emission cannot
        // overwrite the CLOSED lifecycle.
        mutableState.update { it.copy(lifecycle = SpeechLifecycleState.CLOSED) }
        scope.cancel()
    }

    internal suspend fun availableModels(): SpeechOutcome<List<SpeechModel>> {
        if (closed) return closedFailure()
        return try {
            // After the refresh, state is read straight from the orchestrator, so the result does
            // not wait for the background collector.
            orchestrator.refreshCatalog()
            val source = orchestrator.state.value
            mutableState.update { current -> source.toPublicState(current) }
            SpeechOutcome.Success(mutableState.value.models)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            SpeechOutcome.Failure(
                error.toPublicError(
                    SpeechToTextErrorCode.ENGINE_UNAVAILABLE,
                    "Unable to discover speech models.",
                ),
            )
        }
    }

    internal suspend fun repair(modelId: String): SpeechOutcome<SpeechModel> {
        // A failed selection is returned unchanged; only a successful one releases the active
        // model and prepares again.
        return when (val selection = selectModel(modelId)) {
            is SpeechOutcome.Failure -> selection
            is SpeechOutcome.Success -> {
                orchestrator.releaseActiveModel()
                prepare()
            }
        }
    }

    internal suspend fun delete(modelId: String): SpeechOutcome<Unit> {
        if (closed) return closedFailure()
        // An empty catalog triggers one refresh first, and a failed refresh is returned as is.
        if (orchestrator.state.value.models.isEmpty()) {
            when (val refresh = availableModels()) {
                is SpeechOutcome.Failure -> return refresh
                is SpeechOutcome.Success -> Unit
            }
        }
        // An id absent from the catalog gives UNKNOWN_MODEL without calling the orchestrator.
        if (orchestrator.state.value.models.none { it.id == modelId }) {
            return failure(
                code = SpeechToTextErrorCode.UNKNOWN_MODEL,
                message = "Unknown speech model: $modelId",
            )
        }
        return orchestrator.deleteModel(modelId)
            .toOutcome(
                SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                "Unable to delete the installed model.",
            )
    }

    /*
     * Implements the speech-to-text operations by checking each request against the orchestrator's
     * current state, handing the work to the orchestrator and turning every result or exception into a
     * SpeechOutcome rather than letting it escape. Every entry point first returns the closed failure
     * once the instance is closed. Input-device listings are mirrored into mutableState, so observers
     * see refresh progress, the device list and any error. selectInputDevice reads that cached list
     * and refreshes it only when it is empty. The runtime configuration lives in one volatile field
     * that is replaced only after the orchestrator has taken the new settings.
     */
    internal suspend fun unload(modelId: String): SpeechOutcome<Unit> {
        if (closed) return closedFailure()
        // Refused unless the recording phase is IDLE, so the model is never released while
        // recording or transcribing.
        if (orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE) {
            return failure(
                code = SpeechToTextErrorCode.BUSY,
                message = "Cannot unload a model while recording or transcribing.",
            )
        }
        // Only the currently selected model can be unloaded; any other id gets INVALID_STATE and
        // the orchestrator is never called.
        val activeModelId = orchestrator.state.value.selectedModelId
        if (activeModelId != modelId) {
            return failure(
                code = SpeechToTextErrorCode.INVALID_STATE,
                message = "Model $modelId is not the active model.",
            )
        }

        return orchestrator.releaseActiveModel().toOutcome(
            code = SpeechToTextErrorCode.MODEL_ACTIVATION_FAILED,
            fallback = "Unable to unload the active model.",
        )
    }

    internal suspend fun refreshInputDevices(): SpeechOutcome<List<SpeechInputDevice>> {
        if (closed) return closedFailure()
        if (!orchestrator.state.value.capabilities.supportsInputDeviceSelection) {
            return failure(
                code = SpeechToTextErrorCode.UNSUPPORTED_FEATURE,
                message = "Input device selection is not supported on this platform.",
            )
        }
        // Sets refreshing and clears the previous error before the listing starts, so observers
        // see the refresh in progress.
        mutableState.update { state ->
            state.copy(input = state.input.copy(refreshing = true, error = null))
        }
        // On success the whole input state is rebuilt from the devices and the orchestrator's
        // selected id, and the method returns from inside the try; only a failure falls through to
        // the update below, which stores the error.
        val error = try {
            val devices = orchestrator.listInputDevices()
            val publicDevices = devices.map { device -> SpeechInputDevice(device.id, device.name) }
            mutableState.update { state ->
                state.copy(
                    input = SpeechInputState(
                        devices = publicDevices,
                        selectedDeviceId = orchestrator.state.value.selectedInputDeviceId,
                    ),
                )
            }
            return SpeechOutcome.Success(publicDevices)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            throwable.toPublicError(
                code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
                fallback = "Unable to list input devices.",
            )
        }
        mutableState.update { state ->
            state.copy(input = state.input.copy(refreshing = false, error = error))
        }
        return SpeechOutcome.Failure(error)
    }

    internal suspend fun selectInputDevice(deviceId: String): SpeechOutcome<Unit> {
        if (closed) return closedFailure()
        if (deviceId.isBlank()) {
            return failure(
                code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
                message = "deviceId must not be blank",
            )
        }
        // The cached list is used when it has entries; an empty cache triggers
        // refreshInputDevices, and a failed refresh is returned unchanged as this call's result.
        val devices = mutableState.value.input.devices.ifEmpty {
            when (val refreshed = refreshInputDevices()) {
                is SpeechOutcome.Failure -> return refreshed
                is SpeechOutcome.Success -> refreshed.value
            }
        }
        // The id must match a device in that list. For example, with cached ids a and b, a request
        // for c fails here without reaching the orchestrator.
        if (devices.none { it.id == deviceId }) {
            return failure(
                code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
                message = "Unknown input device: $deviceId",
            )
        }
        return orchestrator.selectInputDevice(deviceId).toOutcome(
            code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
            fallback = "Unable to select input device.",
        )
    }

    internal suspend fun updateRuntime(
        configure: SpeechRuntimeConfigurationBuilder.() -> Unit,
    ): SpeechOutcome<SpeechRuntimeConfiguration> {
        if (closed) return closedFailure()
        return try {
            if (orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE) {
                return failure(
                    code = SpeechToTextErrorCode.BUSY,
                    message = "Cannot change runtime configuration while recording or transcribing.",
                )
            }
            // The builder starts from the current configuration, so fields that configure leaves
            // alone keep their present values.
            val builder = SpeechRuntimeConfigurationBuilder(runtimeConfiguration).apply(configure)
            val preferredLanguage = builder.preferredLanguage
            // A preferred language that normalizeLanguageTag cannot normalize (returns null) is
            // rejected before build is called.
            if (preferredLanguage != null && SttRecommendationPolicy.normalizeLanguageTag(preferredLanguage) == null) {
                return invalidLanguage()
            }
            val nextConfiguration = builder.build()
            // An explicit ForLanguage selection takes precedence over the configuration's
            // preferredLanguage.
            val nextLanguage = (selection as? ModelSelection.ForLanguage)?.language ?: nextConfiguration.preferredLanguage
            // The field is assigned only after the orchestrator call and applyRuntimeConfiguration
            // both succeed; if either throws, the old configuration stays and
            // INVALID_CONFIGURATION is returned.
            orchestrator.setPreferredLanguage(nextLanguage)
            applyRuntimeConfiguration(nextConfiguration)
            runtimeConfiguration = nextConfiguration
            SpeechOutcome.Success(nextConfiguration)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            SpeechOutcome.Failure(
                throwable.toPublicError(
                    code = SpeechToTextErrorCode.INVALID_CONFIGURATION,
                    fallback = "Unable to apply runtime configuration.",
                ),
            )
        }
    }

    /*
     * Adapts an SttOrchestrator to the SpeechToText API, turning orchestrator state and results into
     * public models wrapped in SpeechOutcome. Configuration, selection and the closed flag are
     * volatile fields, so every thread reads the latest assignment without locking. The suspend entry
     * points return closedFailure once closed is set, before they touch the orchestrator.
     * Catalog-dependent calls make sure the model list is loaded through availableModels, then read
     * orchestrator.state.value.models to build engine descriptors, backend capabilities or a model
     * resolution.
     */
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
                    available = descriptor.backend in
                        orchestrator.state.value.capabilities.supportedInferenceBackends,
                    defaultEnabled = descriptor.defaultEnabled,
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
                fallback = "Unable to benchmark the selected model.",
            )
    }

    /**
     * Copies each setting onto the orchestrator one property at a time, so another thread can see
     * a mix of old and new values while this runs.
     */
    private fun applyRuntimeConfiguration(configuration: SpeechRuntimeConfiguration) {
        orchestrator.setAudioProcessing(configuration.audioProcessing)
        orchestrator.setVadConfig(configuration.vad)
        orchestrator.setTextTransforms(configuration.textTransforms)
        orchestrator.setActiveProfile(configuration.activeProfile)
        orchestrator.setOutputSink(configuration.outputSink)
        orchestrator.setFeedbackPlayer(configuration.feedbackPlayer)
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
                resolutionReason = SpeechModelResolutionReason.INVALID_LANGUAGE,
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
        device = orchestrator.state.value.deviceProfile,
        language = request.language,
        mode = request.mode,
        allowRiskyModels = request.allowRiskyModels,
        fallbackToBatch = request.fallbackToBatch,
        maximumDownloadBytes = request.maximumDownloadBytes,
        publicModel = { it.toPublicModel(orchestrator.state.value) },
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

    /*
     * Lists the language tags that ready, eligible models can transcribe, and changes the model
     * selection while keeping the public state in step with the orchestrator. The language lookup
     * reads the model catalog and reduces each tag to its base language. A selection change takes the
     * recording mutex and then the operation mutex, so it never overlaps a recording or another
     * operation. It is refused while closed or while the orchestrator is not idle. Otherwise the
     * selection is stored, the preferred language is pushed to the orchestrator, the active model is
     * released and the public state is rebuilt.
     */
    /**
     * A catalog failure is returned unchanged. In BATCH mode every ready, eligible model counts;
     * in streaming mode only those with supportsStreaming count. Tags that normalise to null are
     * dropped. For example, "pt-BR" becomes "pt", and the set merges it with a plain "pt".
     */
    internal suspend fun supportedLanguages(
        mode: SpeechTranscriptionMode,
    ): SpeechOutcome<Set<String>> {
        return when (val catalog = availableModels()) {
            is SpeechOutcome.Failure -> catalog
            is SpeechOutcome.Success -> SpeechOutcome.Success(
                catalog.value
                    .filter { model ->
                        model.engineReadiness == SpeechEngineReadiness.READY &&
                            model.eligibility.status == SpeechModelEligibilityStatus.ELIGIBLE &&
                            (mode == SpeechTranscriptionMode.BATCH || model.supportsStreaming)
                    }
                    .flatMap { model -> model.languages }
                    .mapNotNull(SttRecommendationPolicy::normalizeLanguageTag)
                    // Keep only the base language, except for Traditional Chinese.
                    .map { tag -> if (tag == "zh-Hant") tag else tag.substringBefore('-') }
                    .toSet()
            )
        }
    }

    internal suspend fun select(selection: ModelSelection): SpeechOutcome<Unit> {
        // The recording lock is taken before the operation lock. Any path holding both must use
        // the same order, or two callers could deadlock.
        return recordingMutex.withLock {
            operationMutex.withLock {
                when {
                    closed -> closedFailure()
                    // Any phase other than IDLE returns BUSY, so the model never changes under a
                    // running recording or transcription.
                    orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE ->
                        failure(
                            SpeechToTextErrorCode.BUSY,
                            "Cannot change model selection while recording or transcribing.",
                        )
                    // A language that cannot be normalised is rejected before anything is stored.
                    selection is ModelSelection.ForLanguage &&
                        SttRecommendationPolicy.normalizeLanguageTag(selection.language) == null ->
                        invalidLanguage()
                    // An Exact selection is handed entirely to selectModel, and this.selection is
                    // not assigned here.
                    selection is ModelSelection.Exact -> selectModel(selection.modelId)
                    else -> {
                        // The selection stays stored even if the release below fails.
                        this.selection = selection
                        orchestrator.setPreferredLanguage(effectiveLanguage())
                        // A failed release is reported as MODEL_ACTIVATION_FAILED, using the
                        // fallback message when none is given.
                        val release = orchestrator.releaseActiveModel().toOutcome(
                            code = SpeechToTextErrorCode.MODEL_ACTIVATION_FAILED,
                            fallback = "Unable to change selection.",
                        )
                        // The state is rebuilt whether or not the release succeeded, and the
                        // release outcome becomes the result.
                        mutableState.update { previous ->
                            orchestrator.state.value.toPublicState(previous)
                        }
                        release
                    }
                }
            }
        }
    }

    /*
     * A ModelSelection becomes one of the
     * orchestrator's model options in one of three ways: by language through resolveCurrent, by exact
     * id, or automatically. Automatic choice uses SttRecommendationPolicy when a preferred language is
     * configured, and a filtered, sorted ranking otherwise.
     */
    /**
     * The result is always an element of models, matched by id, or null when nothing qualifies.
     */
    private fun chooseModel(models: List<SttModelOption>, selection: ModelSelection): SttModelOption? {
        return when (selection) {
            is ModelSelection.ForLanguage -> when (val resolved = resolveCurrent(models, selection)) {
                is SpeechModelResolution.Resolved -> models.firstOrNull {
                    it.id == resolved.model.id
                }

                is SpeechModelResolution.Fallback -> models.firstOrNull {
                    it.id == resolved.model.id
                }

                is SpeechModelResolution.Unavailable -> null
            }

            is ModelSelection.Exact -> models.firstOrNull { it.id == selection.modelId }
            is ModelSelection.Automatic -> {
                // This path leaves the readiness, blocked and risky filters to the policy, which
                // receives allowRiskyModels.
                if (runtimeConfiguration.preferredLanguage != null) {
                    val effectiveModels = models.filter {
                        // An unknown download size counts as Long.MAX_VALUE, so any limit drops
                        // it: with a 500 MB limit, a model with null expected bytes is excluded.
                        selection.maximumDownloadBytes == null ||
                            (it.requirement.expectedDownloadBytes ?: Long.MAX_VALUE) <= selection.maximumDownloadBytes
                    }
                    val best = recommend(selection, effectiveModels)
                    // With no preferred engine, or no recommendation at all, the overall best
                    // stands.
                    if (selection.preferredEngineId == null || best == null) return best
                    return effectiveModels
                        .filter {
                            // Candidates must share best's eligibility status, so preferring an
                            // engine never lowers eligibility; if the policy picks none, best is
                            // returned.
                            it.engineId == selection.preferredEngineId &&
                                it.eligibility.status == best.eligibility.status &&
                                // Unless the best model streams, only non-streaming
                                // models of the preferred engine are considered.
                                (best.executionMode == SttExecutionMode.STREAMING ||
                                    it.executionMode != SttExecutionMode.STREAMING)
                        }
                        .let { recommend(selection, it) }
                        ?: best
                }
                // Keeps ready or experimental engines that aren't blocked, and drops risky ones
                // unless allowed. Boolean keys sort false first, so the order is preferred engine,
                // then the recommended section, then a ready runtime, then the smaller download,
                // with id breaking ties. Example: two recommended, ready models of the preferred
                // engine at 40 MB and 75 MB, and the 40 MB one wins.
                models.asSequence()
                    .filter {
                        it.engineReadiness == SttEngineReadiness.READY ||
                            it.engineReadiness == SttEngineReadiness.EXPERIMENTAL
                    }
                    .filterNot { it.eligibility.status == SttModelEligibilityStatus.BLOCKED }
                    .filter {
                        selection.allowRiskyModels ||
                            it.eligibility.status == SttModelEligibilityStatus.ELIGIBLE
                    }
                    .filter {
                        selection.maximumDownloadBytes == null ||
                            (it.requirement.expectedDownloadBytes ?: Long.MAX_VALUE) <= selection.maximumDownloadBytes
                    }
                    .sortedWith(
                        compareBy<SttModelOption>(
                            { selection.preferredEngineId != null && it.engineId != selection.preferredEngineId },
                            { it.recommendation.section != SttModelSection.RECOMMENDED },
                            { it.runtimeState.state != SttModelRuntimeState.READY },
                            { it.requirement.expectedDownloadBytes ?: Long.MAX_VALUE },
                            { it.id },
                        )
                    )
                    .firstOrNull()
            }
        }
    }

    private fun failure(
        code: SpeechToTextErrorCode,
        message: String,
        cause: Throwable? = null,
        recovery: String? = null,
    ): SpeechOutcome.Failure {
        // A cause's message, when present, replaces the given message.
        val error = SpeechToTextError(code, cause?.message ?: message, cause, recovery)
        mutableState.update {
            // Recording and transcription codes set recording, model codes set
            // preparation for the current selectedModelId, and other codes leave state
            // unchanged but are still returned.
            when (code) {
                SpeechToTextErrorCode.RECORDING_FAILED,
                SpeechToTextErrorCode.RECORDING_UNAVAILABLE,
                SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                SpeechToTextErrorCode.INVALID_AUDIO,
                -> it.copy(recording = SpeechRecordingState.Failed(error))

                SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                SpeechToTextErrorCode.MODEL_ACTIVATION_FAILED,
                SpeechToTextErrorCode.MODEL_DOWNLOAD_FAILED,
                SpeechToTextErrorCode.MODEL_INTEGRITY_FAILED,
                -> it.copy(
                    preparation = SpeechPreparationState.Failed(it.selectedModelId, error),
                )

                else -> it
            }
        }
        return SpeechOutcome.Failure(error)
    }

    /**
     * Unlike failure, this leaves state untouched.
     */
    private fun closedFailure(): SpeechOutcome.Failure =
        SpeechOutcome.Failure(
            SpeechToTextError(
                code = SpeechToTextErrorCode.CLOSED,
                message = "SpeechToText has already been closed.",
            )
        )

    /**
     * Precondition: selection must be Automatic, or the cast throws ClassCastException;
     * chooseModel only calls it from that branch.
     */
    private fun recommend(selection: ModelSelection, options: List<SttModelOption>): SttModelOption? {
        val selected = SttRecommendationPolicy.recommendedModelId(
            candidates = options.map { it.toRecommendationCandidate() },
            localeLanguage = runtimeConfiguration.preferredLanguage,
            deviceProfile = orchestrator.state.value.deviceProfile,
            allowRiskyModels = (selection as ModelSelection.Automatic).allowRiskyModels,
        )
        // Maps the chosen id back to an option, so a null or unknown id gives null.
        return options.firstOrNull { it.id == selected }
    }
}
