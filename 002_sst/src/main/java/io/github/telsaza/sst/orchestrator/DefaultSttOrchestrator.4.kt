/*
 * Coordinates speech-to-text model preparation through an SttEnginePort and publishes progress on
 * a StateFlow. Preparation runs via doPrepareModelInternal, and setupMutex serializes it. Cleanup
 * after a cancelled setup compares setupInFlightModelId, read under that mutex, before publishing.
 * isAlreadyActive checks the volatile activeModel against the published state to tell whether a
 * requested model is already prepared with its selected backend.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.admission.SttPreparationMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class DefaultSttOrchestrator(
    private val engine: SttEnginePort
) : SttOrchestrator {

    // Published state surface.
    override val state: StateFlow<SttOrchestratorState> = MutableStateFlow(SttOrchestratorState())

    // Active model bookkeeping.
    @Volatile
    private var activeModel: SttEngineResolvedModel? = null
    // Serializes model preparation.
    private val setupMutex = Mutex()
    // Tracks which model currently holds the setup mutex. Read by restRuntimeStateAfterCancel
    // to avoid clobbering a newer in-flight setup's own runtime state. Guarded by [setupMutex].
    private var setupInFlightModelId: String? = null

    // Cleared once a model preparation finishes, successfully or not.
    @Volatile
    private var isSwitchingModel = false

    /**
     * Replaces a transient runtime state left behind by a cancelled setup with the engine's
     * installed state for [modelId], or `NOT_DOWNLOADED` when that is unavailable or still
     * transient. Settled states are left untouched, and nothing is published while a setup for
     * the same model is in flight. Runs non-cancellable.
     */
    private suspend fun restRuntimeStateAfterCancel(modelId: String) {
        // NonCancellable lets this cleanup, including the suspending engine call and mutex
        // acquisition, still run when the caller has already been cancelled.
        withContext(NonCancellable) {
            val current = state.value.modelRuntimeStateById[modelId]?.state ?: return@withContext
            // Only a stuck DOWNLOADING entry is reset, so a model with no entry or one that is
            // READY keeps its state.
            if (current !in TRANSIENT_RUNTIME_STATES) return@withContext
            val listed = try {
                Result.success(engine.listModels())
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown rather than wrapped, so it is never treated as a failed
                // listing.
                throw cancelled
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // A listing failure, a model missing from the list, or an engine state of DOWNLOADING
            // all resolve to NOT_DOWNLOADED.
            val installed = listed.getOrNull()
                ?.firstOrNull { it.id == modelId }
                ?.installState
                ?.takeIf { it !in TRANSIENT_RUNTIME_STATES }
                ?: SttModelRuntimeState.NOT_DOWNLOADED
            // withLock suspends until setupMutex is free, then reads the in-flight id under its
            // guard.
            val stillIdle = setupMutex.withLock { setupInFlightModelId != modelId }
            if (!stillIdle) return@withContext
            publishModelRuntimeState(
                modelId,
                if (installed == SttModelRuntimeState.READY) {
                    // Only READY gets full progress 1f and a label; other states use the
                    // SttModelRuntimeUiState defaults.
                    SttModelRuntimeUiState(installed, 1f, "Ready")
                } else {
                    SttModelRuntimeUiState(installed)
                }
            )
        }
    }

    // True when the model is already active, setup is READY and its backend matches the selected option.
    private fun isAlreadyActive(modelId: String): Boolean {
        val active = activeModel ?: return false
        val current = state.value
        // A model absent from the published list is never reported active.
        val selected = current.models.firstOrNull { it.id == modelId } ?: return false
        // For example, the same model with a changed backend selection returns false, so
        // preparation runs again.
        return active.id == modelId &&
            current.setup.phase == SttSetupPhase.READY &&
            active.selectedInferenceBackend == selected.selectedInferenceBackend
    }

    private suspend fun doPrepareModelInternal(
        modelId: String,
        mode: SttPreparationMode,
        setupToken: Long
    ): Result<Unit> {
        try {
            return prepareModelResult(modelId, mode, setupToken)
        } finally {
            // Runs on success, failure, exception and cancellation alike.
            isSwitchingModel = false
        }
    }

    public companion object {
        /**
         * Both the published state and the engine's installState are checked against this set.
         */
        private val TRANSIENT_RUNTIME_STATES: Set<SttModelRuntimeState> =
            setOf(SttModelRuntimeState.DOWNLOADING)
    }
}
