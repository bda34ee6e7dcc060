/*
 * Coordinates choosing and preparing speech-to-text models on a worker dispatcher, publishing
 * every change through one state flow. selectModel checks the id, cancels any in-flight
 * preparation of a different model, unloads the previously active model and records the new
 * selection. prepareModel selects first when needed, then under setupMutex either returns early,
 * reuses the running preparation or starts a new one. Each preparation captures a token from
 * activeSetupToken, and only a preparation whose token is still current may clear the setup slot.
 * Retired preparations are cancelled with SupersededPreparation and joined by the next preparation
 * before it runs.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.admission.SttPreparationMode
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultSttOrchestrator(
    description: SttEngineDescription,
    internal val engine: SttEnginePort,
    private val workerDispatcher: CoroutineDispatcher,
    parentScope: CoroutineScope,
) : SttOrchestrator {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops all
     * preparations, while one failing preparation does not cancel its siblings or the parent.
     */
    internal val scope = CoroutineScope(SupervisorJob(parentScope.coroutineContext[Job]) + workerDispatcher)

    internal val _state = MutableStateFlow(initialState(description))

    /**
     * Read and written outside setupMutex by different coroutines, hence volatile.
     */
    @Volatile internal var activeModel: SttEngineResolvedModel? = null

    /**
     * Serializes prepare/select handoffs. Only short state transitions happen inside the mutex;
     * the preparation deferred is awaited outside it so a selection can still interrupt a slow
     * prepare.
     */
    internal val setupMutex = Mutex()
    /**
     * Guarded by setupMutex and raised on every retire and every new preparation.
     */
    private var activeSetupToken = 0L
    /**
     * Null when nothing is preparing, including right after a retire.
     */
    internal var setupInFlightModelId: String? = null
    internal var activePrepareDeferred: Deferred<Result<Unit>>? = null
    /**
     * Holds the last cancelled preparation so the next one can join it and let it finish
     * unwinding.
     */
    private var retiringPrepare: Job? = null

    companion object

    override suspend fun selectModel(modelId: String) {
        // Reject unknown ids before the mutex — this is pure state validation and must not stall
        // behind a long prepare on another id.
        require(state.value.models.any { it.id == modelId }) {
            "Unknown STT model: $modelId. Call refreshCatalog() before selecting a model."
        }
        // Yields the id of the cancelled model, or null when nothing was preparing or the same id
        // is already preparing, which is left running.
        val cancelledModelId = setupMutex.withLock {
            val supersededInFlightId = setupInFlightModelId
                ?.takeIf { inFlightModelId -> inFlightModelId != modelId }
            if (supersededInFlightId != null) {
                // Advancing activeSetupToken here keeps the retired deferred's own cleanup
                // from clobbering whatever the selected model prepares next.
                retireInFlightPreparationLocked()
                supersededInFlightId
            } else {
                null
            }
        }
        // Runs after the mutex is released, resetting the cancelled model's runtime state and
        // marking setup idle.
        if (cancelledModelId != null) {
            restRuntimeStateAfterCancel(cancelledModelId)
            activeModel = null
            _state.update { current ->
                current.copy(
                    setup = SttSetupUiState(SttSetupPhase.IDLE, null, "Model setup cancelled"),
                )
            }
        }

        val previous = activeModel
        // With nothing loaded, or the same model loaded, only the selection changes: no unload and
        // no recording check.
        if (previous == null || previous.id == modelId) {
            _state.update { current ->
                current.copy(selectedModelId = modelId, error = null)
            }
            return
        }
        // Switching away from a loaded model throws IllegalStateException unless recording is
        // idle.
        check(state.value.recording.phase == SttRecordingPhase.IDLE) {
            "Cannot switch speech models while recording or transcribing"
        }

        activeModel = null
        try {
            // getOrThrow turns a failed Result into an exception for the catch below, while caller
            // cancellation is still rethrown.
            engine.unloadModel(previous.id).getOrThrow()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // A failed unload does not block the switch.
        }
        _state.update { current ->
            current.copy(
                selectedModelId = modelId,
                setup = SttSetupUiState(phase = SttSetupPhase.IDLE),
                modelRuntimeStateById = current.modelRuntimeStateById + (
                    previous.id to SttModelRuntimeUiState(
                        state = SttModelRuntimeState.READY,
                        progress = 1f,
                        detail = "Ready",
                    )
                ),
                error = null,
            )
        }
    }

    override suspend fun prepareModel(modelId: String, mode: SttPreparationMode): Result<Unit> {
        // Unlike selectModel, an unknown id yields a failed Result instead of throwing.
        if (state.value.models.none { it.id == modelId }) {
            return Result.failure(IllegalArgumentException("Unknown STT model: $modelId"))
        }
        if (state.value.selectedModelId != modelId) {
            selectModel(modelId)
        }
        val deferred = setupMutex.withLock {
            val inFlightId = setupInFlightModelId
            val previous = activePrepareDeferred
            // Returning from inside withLock releases the mutex, and no preparation starts.
            if (inFlightId == null && isAlreadyActive(modelId)) {
                return Result.success(Unit) // already loaded — idempotent no-op
            }
            // A cancelled deferred is never reused, so a retry after a supersede starts fresh.
            if (inFlightId == modelId && previous != null && !previous.isCancelled) {
                // Same-model retry of an in-flight prepare reuses its deferred.
                previous
            } else {
                val supersededModelId = inFlightId?.takeIf { it != modelId }
                if (previous != null) {
                    // Starting a new preparation supersedes the one in flight.
                    retireInFlightPreparationLocked()
                }
                // For example, with token 3 in flight, the retire raises it to 4 and this line to
                // 5, so the old preparation's finally sees 5 instead of 3 and leaves the slot
                // alone.
                activeSetupToken += 1
                val token = activeSetupToken
                setupInFlightModelId = modelId
                val retiring = retiringPrepare
                // Assigned via a local holder so the lambda can read its own Deferred for the
                // ownership check.
                val deferredHolder = Ref.ObjectRef<Deferred<Result<Unit>>>()
                // The coroutine's cleanup also needs setupMutex, so it cannot run its ownership
                // check until this block has stored the deferred and released the lock.
                val newDeferred = scope.async(workerDispatcher) {
                    // Let a retired preparation finish unwinding before this one starts.
                    retiring?.join()
                    if (supersededModelId != null) {
                        restRuntimeStateAfterCancel(supersededModelId)
                    }
                    try {
                        runPreparation(modelId, mode, token)
                    } finally {
                        // NonCancellable lets the cleanup take the mutex even when this
                        // preparation was cancelled by a supersede.
                        withContext(NonCancellable) {
                            setupMutex.withLock {
                                // Only the preparation that still owns the slot clears it.
                                if (activeSetupToken == token &&
                                    activePrepareDeferred === deferredHolder.element
                                ) {
                                    setupInFlightModelId = null
                                    activePrepareDeferred = null
                                }
                            }
                        }
                    }
                }
                // Set before the lock is released, so the identity check in the finally block
                // compares against this exact Deferred.
                deferredHolder.element = newDeferred
                activePrepareDeferred = newDeferred
                newDeferred
            }
        }
        return try {
            // await rethrows the deferred's cancellation cause. ensureActive separates a supersede
            // from cancellation of the calling coroutine itself.
            deferred.await()
        } catch (cancelled: SupersededPreparation) {
            // Surface the supersede as a normal Result failure; cancellation of the caller
            // itself is still rethrown.
            currentCoroutineContext().ensureActive()
            Result.failure(IllegalStateException("Model setup superseded by a newer selection", cancelled))
        }
    }

    /**
     * Cancels the preparation in flight and frees the setup slot for a new one, keeping the
     * cancelled Deferred in retiringPrepare so the next preparation can wait for it. Must be
     * called while holding setupMutex.
     */
    private fun retireInFlightPreparationLocked() {
        // Raising the token strips ownership from the cancelled preparation, so its cleanup cannot
        // clear a newer preparation's slot.
        activeSetupToken += 1
        setupInFlightModelId = null
        activePrepareDeferred?.let { previous ->
            // Cancel without waiting, so setupMutex is never held across a slow engine call.
            previous.cancel(SupersededPreparation())
            retiringPrepare = previous
        }
        activePrepareDeferred = null
    }

}
