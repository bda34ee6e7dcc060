/*
 * Exposes an SttOrchestrator through the public SpeechToText API, turning its results and
 * exceptions into SpeechOutcome values and mirroring its internal state into a public state flow.
 * A background coroutine copies each orchestrator state into mutableState until close. The closed
 * flag is checked at the start of each operation and again for each streamed event. close stops
 * the collector, any pending preparation, the orchestrator and the scope in one pass.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultSpeechToText(
    engine: SttEngine,
    private val orchestrator: SttOrchestrator = SttOrchestrator(
        engine = engine,
    ),
) : SpeechToText {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings, such as the
     * state collector.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )
    private val recordingMutex = Mutex()
    /**
     * Seeded from the orchestrator's current value so readers see a state before the collector has
     * run.
     */
    private val mutableState = MutableStateFlow(
        orchestrator.state.value.toPublicState(),
    )
    private val stateCollector = scope.launch {
        // The previous public state is passed into the mapping, so the new public state can build
        // on it rather than start from scratch.
        orchestrator.state.collect { internalState ->
            mutableState.update { current -> internalState.toPublicState(current) }
        }
    }

    @Volatile
    private var closed = false

    @Volatile
    private var recordingPreparation: Deferred<SpeechOutcome<SpeechModel>>? = null

    private var pendingRecordingStop: Any? = null

    override suspend fun cancelListening(): SpeechOutcome<Unit> =
        recordingMutex.withLock {
            // A closed client returns a CLIENT_CLOSED failure rather than throwing.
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
            val model = mutableState.value.activeModel
                ?: throw failure(
                    SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                    "Prepare a speech model before starting transcription.",
                ).error.asException()

            val events = orchestrator.transcribeStreaming(
                modelId = model.id,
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

    /**
     * Both flags are derived from the code. For example, PERMISSION_DENIED is retryable and needs
     * user action, while RECORDING_TOO_SHORT needs user action but is not retryable. A null or
     * blank cause message leaves technicalDetail null.
     */
    private fun failure(
        code: SpeechToTextErrorCode,
        message: String,
        cause: Throwable? = null,
        correlationId: String? = null,
    ): SpeechOutcome.Failure = SpeechOutcome.Failure(
        SpeechToTextError(
            code = code,
            message = message,
            isRetryable = code in setOf(
                SpeechToTextErrorCode.INSUFFICIENT_STORAGE,
                SpeechToTextErrorCode.NETWORK_REQUIRED,
                SpeechToTextErrorCode.MEMORY_REQUIREMENT_UNMET,
                SpeechToTextErrorCode.CANCELLED,
                SpeechToTextErrorCode.CONCURRENT_OPERATION,
                SpeechToTextErrorCode.PERMISSION_DENIED,
            ),
            requiresUserAction = code == SpeechToTextErrorCode.PERMISSION_DENIED ||
                code == SpeechToTextErrorCode.RECORDING_TOO_SHORT ||
                code == SpeechToTextErrorCode.CANCELLED,
            technicalDetail = cause?.message?.takeIf { detail -> detail.isNotBlank() },
            correlationId = correlationId,
        ),
    )

    private fun closedFailure(): SpeechOutcome.Failure = failure(
        SpeechToTextErrorCode.CLIENT_CLOSED,
        "SpeechToText client was used after being closed.",
    )

}
