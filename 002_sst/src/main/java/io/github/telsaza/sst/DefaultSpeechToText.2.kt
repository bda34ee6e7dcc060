/*
 * Adapts an SttOrchestrator, assembled from platform-supplied pieces, to the public SpeechToText
 * API. prepare() runs entirely under one mutex in a fixed order: it validates the language and
 * selection constraints, refreshes the catalog, chooses a model, selects it in the orchestrator,
 * then prepares it with retries and backoff. Results come back as a SpeechOutcome, either the
 * prepared public model or a typed error, while coroutine cancellation is always rethrown rather
 * than wrapped.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttPreparationMode
import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultSpeechToText(
    private val options: SpeechToTextOptions,
    private val platform: LocalSstPlatform,
) : SpeechToText {
    /**
     * If the overrides produce no options, the default SttOrchestratorOptions are used, and the
     * same resolved options also build the runtime context below.
     */
    private val sttOptions = options.orchestratorOverrides.toOptions(target = platform, graph = platform.graph)
        ?: SttOrchestratorOptions()
    private val orchestrator = SttOrchestrator(
        engineFactories = platform.engineFactories,
        preparer = platform.nativeModelPreparer(),
        verifier = platform.nativeRuntimeVerifier(),
        persistence = platform.persistence(),
        options = sttOptions,
        context = platform.runtimeContext(sttOptions),
        networkMonitor = platform.networkMonitor(),
        scope = platform.createManagedScope(),
    )

    @Volatile
    private var selection: ModelSelection
    private val retryPolicy: PreparationRetryPolicy
    /**
     * Serializes prepare() calls, so catalog refresh, selection and preparation never interleave
     * between two callers.
     */
    private val operationMutex = Mutex()
    private val mutableState: MutableStateFlow<SpeechToTextState>

    @Volatile
    private var closed = false

    override val state: StateFlow<SpeechToTextState>
    override val catalog: StateFlow<SpeechCatalogState>
    override val preparation: StateFlow<SpeechPreparationState>
    override val diagnostics: StateFlow<SpeechDiagnosticsSnapshot>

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
                            reason = resolution.reason,
                        ),
                    )
                }
            }
            // When no model matches, an Exact selection reports UNKNOWN_MODEL with its id, and
            // every other selection kind reports NO_ELIGIBLE_MODEL.
            val selectedOption = models.chooseModel(currentSelection) ?: return@withLock when (currentSelection) {
                is ModelSelection.Exact -> failure(
                    SpeechToTextErrorCode.UNKNOWN_MODEL,
                    "Unknown speech model: ${currentSelection.modelId}",
                    hint = "Use models.list() to inspect the live catalog.",
                )
                else -> failure(
                    SpeechToTextErrorCode.NO_ELIGIBLE_MODEL,
                    "No compatible local speech model is available on this device.",
                    hint = "Change ModelSelection constraints or install a compatible engine.",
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
                    message = "Model preparation failed.",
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
}
