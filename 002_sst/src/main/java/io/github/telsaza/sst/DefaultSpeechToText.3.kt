/*
 * Adapts an SttOrchestrator to the public SpeechToText API. Each call first checks the closed flag
 * and its arguments, then drives the orchestrator and turns its state and results into
 * SpeechOutcome values. The orchestrator runs in a supervisor scope on the IO dispatcher and is
 * built with a single engine factory. The chosen model is kept in a volatile field, and
 * transcription prepares the engine itself when setup is not ready.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import io.github.telsaza.sst.orchestrator.SttSetupPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class DefaultSpeechToText(
    private val tools: SstTools,
    configuration: SpeechToTextConfiguration,
) : SpeechToText {

    private val appContext = tools.context.applicationContext
    private val dispatchers = configuration.dispatchers
    private val mutableState = MutableStateFlow<SpeechToTextState>(SpeechToTextState.Unprepared)
    /**
     * Because of the SupervisorJob, one failed child coroutine does not cancel the other work in
     * this scope.
     */
    private val runtimeScope = CoroutineScope(SupervisorJob() + dispatchers.io)
    private val orchestrator = SttOrchestrator(
        appContext = appContext,
        engineFactories = listOf(SpeechSwiftWhisperEngineFactory()),
        scope = runtimeScope,
        stateCallback = null,
    )

    /**
     * Starts as Auto and becomes Exact only after selectModel passes all of its checks.
     */
    @Volatile private var selection: ModelSelection = ModelSelection.Auto
    @Volatile private var closed = false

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
                    hint = "Stop or cancel the recording first.",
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

}
