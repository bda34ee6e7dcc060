/*
 * Manages the speech-to-text engine's active model and publishes setup and per-model runtime state
 * through a state flow. A token guarded by setupMutex marks which model setup is current.
 * Releasing the model bumps that token and cancels any pending prepare, so older setup work has
 * its state updates dropped and fails its active check. Closing tears down any live streaming
 * session and a running recording, closes the engine and cancels the scope last.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultSttOrchestrator(
    private val adapters: SttPlatformAdapters,
    internal val engine: SttEnginePort,
    internal val scope: CoroutineScope
) : SttOrchestrator {
    @Volatile
    internal var activeModel: SttEngineResolvedModel? = null

    @Volatile
    private var liveStreamingSession: LiveStreamingSession? = null

    internal val setupMutex = Mutex()
    /**
     * Incremented under setupMutex to invalidate every setup that captured an older value, and
     * compared only while that mutex is held.
     */
    private var activeSetupToken: Long = 0L
    internal var setupInFlightModelId: String? = null
    internal var activePrepareDeferred: Deferred<Result<Unit>>? = null
    internal val _state = MutableStateFlow(SttOrchestratorState())

    companion object

    override suspend fun releaseActiveModel(): Result<Unit> = try {
        setupMutex.withLock {
            // Bumping the token before unloading means a setup that captured the old value, say 4
            // after this makes 5, now fails ensureSetupStillActive.
            activeSetupToken += 1
            setupInFlightModelId = null
            activePrepareDeferred?.cancel()
            activePrepareDeferred = null
        }

        val model = activeModel
        if (model != null) {
            // getOrThrow routes an unload failure to the catch below, leaving activeModel set and
            // the published state unchanged.
            engine.unloadModel(model.id).getOrThrow()
            activeModel = null
            _state.update { current ->
                val runtime = current.modelRuntimeStateById.toMutableMap()
                // The unloaded model's entry is overwritten as READY at progress 1f.
                runtime[model.id] = SttModelRuntimeUiState(
                    state = SttModelRuntimeState.READY,
                    progress = 1f,
                    message = "Ready"
                )
                current.copy(
                    setup = SttSetupUiState(
                        phase = SttSetupPhase.IDLE
                    ),
                    modelRuntimeStateById = runtime
                )
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Cancellation is propagated instead of being captured in the result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override fun close() {
        liveStreamingSession?.let { session ->
            session.pcm.cancel(CancellationException("Speech-to-text closed"))
            session.job.cancel()
            session.events.close()
            liveStreamingSession = null
        }
        adapters.audioCapture?.let { capture ->
            if (capture.isRecording()) {
                // Launched undispatched in a separate scope so stopping starts at once and is not
                // cancelled by scope.cancel below.
                CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
                    capture.stop()
                }
            }
        }
        // Engine close errors are ignored so the scope is still cancelled.
        runCatching { engine.close() }
        scope.cancel()
    }

    private fun publishModelRuntimeState(modelId: String, runtimeState: SttModelRuntimeUiState) {
        // Map plus builds a new map and replaces any existing entry for modelId, so collectors get
        // a new value.
        _state.update { current ->
            current.copy(modelRuntimeStateById = current.modelRuntimeStateById + (modelId to runtimeState))
        }
    }

    // Non-suspending check: reports false when the setup mutex is currently held.
    private fun isSetupTokenActive(token: Long): Boolean {
        // A held mutex, whether by a newer setup or anything else, counts as inactive, so the
        // caller skips its publish instead of waiting.
        if (!setupMutex.tryLock()) {
            return false
        }
        return try {
            token == activeSetupToken
        } finally {
            setupMutex.unlock()
        }
    }

    private suspend fun isSetupTokenActive(token: Long, blocking: Boolean): Boolean {
        if (!blocking) {
            return isSetupTokenActive(token)
        }
        // The blocking path waits for the mutex and so always compares against the current token.
        return setupMutex.withLock { token == activeSetupToken }
    }

    private fun publishSetupStateIfActive(
        setupToken: Long,
        setupState: SttSetupUiState,
        clearError: Boolean = false
    ) {
        if (!isSetupTokenActive(setupToken)) {
            return
        }
        _state.update { current ->
            current.copy(
                setup = setupState,
                error = if (clearError) null else current.error
            )
        }
    }

    private suspend fun ensureSetupStillActive(setupToken: Long) {
        val isActive = setupMutex.withLock { setupToken == activeSetupToken }
        // check throws IllegalStateException, aborting the superseded setup.
        check(isActive) { "Model setup superseded by a newer selection" }
    }
}
