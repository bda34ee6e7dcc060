/*
 * Prepares a selected speech-to-text model through the engine and reports each stage to observers
 * through one state flow. prepareModelResult drives the work: it looks the model up, checks
 * eligibility, publishes a resolving phase, then runs engine preparation on the worker dispatcher
 * while forwarding progress. Only after that succeeds, and only while the setup token is still
 * active, does it commit the active model, mark the setup ready and record the model as eligible.
 * Failures become a Result and show up in the UI state, while cancellation is rethrown. Every path
 * that returns a result clears the switching flag and launches a viability refresh on the scope.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.admission.SttModelViabilityCacheEntry
import io.github.telsaza.sst.admission.SttPreparationMode
import io.github.telsaza.sst.core.SttInferenceBackend
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The models list is only the seed for the initial state; later lookups read the model list from
 * the state flow, not from this parameter.
 */
public class DefaultSttOrchestrator(
    private val engine: SttSpeechEngine,
    models: List<SttModelOption>,
    private val workerDispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
) : SttOrchestrator {
    /**
     * Written only after a successful prepare whose token is still active, so a failed or replaced
     * setup never becomes the active model.
     */
    @Volatile
    private var activeModel: SttEngineResolvedModel? = null

    /**
     * Maps model id to cached viability entries; each write swaps in a whole new map, and its
     * results are copied into state as modelEligibility.
     */
    @Volatile
    private var preflightCache: Map<String, SttModelViabilityCacheEntry> = emptyMap()

    /**
     * Set to true just before the resolving phase is published and set back to false before a
     * result is returned.
     */
    @Volatile
    private var isSwitchingModel: Boolean = false

    /**
     * Private mutable source for state; callers only see the read-only view below.
     */
    private val _state = MutableStateFlow(SttOrchestratorState(models = models))
    override val state: StateFlow<SttOrchestratorState> = _state.asStateFlow()

    /**
     * Runs the blocking engine prepare and forwards each progress report to the UI, but only while
     * setupToken is still the active setup.
     */
    private fun preparedModel(
        selected: SttModelOption,
        setupToken: Long,
    ): SttEngineResolvedModel {
        val resolved = try {
            engine.prepare(
                SttEnginePrepareRequest(
                    model = selected,
                    deviceProfile = deviceCapabilityProfile(),
                    selectedInferenceBackend = selected.selectedInferenceBackend,
                    selectedAudioSource = selected.selectedAudioSource,
                    selectedMicProfile = selected.selectedMicProfile,
                    selectedVoiceProcessing = selected.selectedVoiceProcessingMode,
                ),
                onProgress = { progress ->
                    publishSetupStateIfActive(
                        token = setupToken,
                        setup = progress.toUiState(),
                        clearError = true,
                    )
                },
            )
        } catch (error: SttEngineBackendUnavailableException) {
            // Turns a backend-unavailable error into an IllegalStateException that keeps the
            // original as its cause, with a default message if it has none.
            throw IllegalStateException(error.message ?: "Selected inference backend is unavailable.", error)
        }
        return resolved
    }

    /**
     * Returns success or a failure wrapping the error; cancellation is rethrown instead of being
     * wrapped.
     */
    private suspend fun prepareModelResult(
        modelId: String,
        mode: SttPreparationMode,
        setupToken: Long,
    ): Result<Unit> {
        val result: Result<Unit> = try {
            // An unknown id fails through error(), which the broad catch below turns into a failed
            // Result.
            val selected = state.value.models.firstOrNull { it.id == modelId }
                ?: error("Unknown STT model: $modelId")
            // Blocked models are refused only in SAFE mode; other modes go ahead to validation,
            // and the first blocking reason's detail becomes the message.
            if (mode == SttPreparationMode.SAFE &&
                selected.eligibility.status == SttModelEligibilityStatus.BLOCKED
            ) {
                error(selected.eligibility.reasons.firstOrNull()?.detail ?: "Model is not eligible for this device.")
            }

            // Step 1: validate model before touching active state
            validateModelBeforeActivation(selected)

            // Step 2: mark a model switch as in progress
            isSwitchingModel = true

            // Step 3: publish the resolving state
            publishSetupStateIfActive(
                token = setupToken,
                setup = SttSetupUiState(
                    phase = SttSetupPhase.RESOLVING,
                    progress = 0.0f,
                    message = "Preparing model ${selected.displayName} (re-evaluating memory)",
                ),
                clearError = true,
            )

            // Step 4: perform prepare on workerDispatcher
            val resolved = withContext(workerDispatcher) { preparedModel(selected, setupToken) }

            // Step 5: commit activeModel only after success
            ensureSetupStillActive(setupToken)
            // When the engine fell back to CPU from another backend, keep the engine's backend choice.
            val preparedBackendFallback = selected.selectedInferenceBackend != SttInferenceBackend.CPU &&
                resolved.selectedInferenceBackend == SttInferenceBackend.CPU
            // Example: a model selected for a non-CPU backend that the engine resolved to CPU
            // keeps the engine's backend, reason and source; in every other case, including a CPU
            // selection, the selected model's three values win.
            activeModel = resolved.copy(
                selectedInferenceBackend = if (preparedBackendFallback) {
                    resolved.selectedInferenceBackend
                } else {
                    selected.selectedInferenceBackend
                },
                backendSelectionReason = if (preparedBackendFallback) {
                    resolved.backendSelectionReason
                } else {
                    selected.backendSelectionReason
                },
                backendSelectionSource = if (preparedBackendFallback) {
                    resolved.backendSelectionSource
                } else {
                    selected.backendSelectionSource
                },
            )
            publishSetupStateIfActive(
                token = setupToken,
                setup = SttSetupUiState(
                    phase = SttSetupPhase.READY,
                    progress = 1.0f,
                    message = "Model ready: ${selected.displayName}",
                ),
                clearError = true,
            )

            // Record the model as eligible in the viability cache
            putViabilityCacheEntry(
                selected.id,
                SttModelEligibilityResult(
                    status = SttModelEligibilityStatus.ELIGIBLE,
                ),
            )

            // Copies the viability cache into state so the eligibility just recorded becomes
            // visible.
            _state.update {
                it.copy(
                    modelEligibility = preflightCache.mapValues { entry -> entry.value.result },
                )
            }

            // Marks this model's own runtime state as ready, separate from the overall setup
            // state.
            publishModelRuntimeState(
                modelId = selected.id,
                runtimeState = SttModelRuntimeUiState(
                    phase = SttModelRuntimeState.READY,
                    progress = 1.0f,
                    message = "Ready",
                ),
            )

            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of being reported as a setup failure.
            throw cancelled
        } catch (error: Throwable) {
            Result.failure(error)
        }

        // A token that is no longer active means a newer setup or a cancel took over, so the
        // runtime state is reset instead of being reported as failed.
        result.onFailure { error ->
            if (!isSetupTokenActive(setupToken, blocking = true)) {
                restRuntimeStateAfterCancel(modelId)
            } else {
                val message = error.message ?: "Setup failed"
                publishModelRuntimeState(
                    modelId = modelId,
                    runtimeState = SttModelRuntimeUiState(
                        phase = SttModelRuntimeState.FAILED,
                        progress = null,
                        message = message,
                    ),
                )
                // When a fallback exists, its name is added to the error text, for example
                // "<message> Try '<id>' instead."
                val fallbackSuggestion = suggestFallbackModel(modelId)
                _state.update {
                    it.copy(
                        setup = SttSetupUiState(
                            phase = SttSetupPhase.FAILED,
                            progress = null,
                            message = "Model setup failed",
                        ),
                        modelEligibility = preflightCache.mapValues { entry -> entry.value.result },
                        error = SttUiError(
                            (error.message ?: "Model setup failed") +
                                (fallbackSuggestion?.let { " Try '$it' instead." } ?: ""),
                        ),
                    )
                }
            }
        }

        // Runs after both success and failure so the next switch starts clear.
        isSwitchingModel = false
        // Launched on the scope without waiting, so the caller gets its result before the
        // viability refresh finishes.
        scope.launch { refreshModelViability() }
        return result
    }
}
