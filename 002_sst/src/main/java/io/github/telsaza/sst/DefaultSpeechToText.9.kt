/*
 * Lists the language tags that ready, eligible models can transcribe, and changes the model
 * selection while keeping the public state in step with the orchestrator. The language lookup
 * reads the model catalog and reduces each tag to its base language. A selection change takes the
 * recording mutex and then the operation mutex, so it never overlaps a recording or another
 * operation. It is refused while closed or while the orchestrator is not idle. Otherwise the
 * selection is stored, the preferred language is pushed to the orchestrator, the active model is
 * released and the public state is rebuilt.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the DefaultSpeechToText class: the supported-language lookup and the
// model selection flow, which serialise their work through two mutexes and update the public state.
// Members used here and declared elsewhere in the class:
//   suspend fun selectModel(modelId: String): SpeechOutcome<Unit>
//   suspend fun availableModels(): SpeechOutcome<List<SpeechModel>>
//   private fun effectiveLanguage(): String
//   private fun invalidLanguage(): SpeechOutcome.Failure
//   private fun failure(code: SpeechToTextErrorCode, message: String, cause: Throwable? = null, detail: String? = null): SpeechOutcome.Failure
//   private fun closedFailure(): SpeechOutcome.Failure
class DefaultSpeechToText(
    config: SpeechToTextConfig,
    internal val orchestrator: SttOrchestrator,
    initialState: SpeechToTextState,
) : SpeechToText {
    /**
     * Volatile so that reads outside the mutexes see the latest value written by select.
     */
    @Volatile
    private var selection: ModelSelection = config.model
    private val recordingMutex = Mutex()
    private val operationMutex = Mutex()
    internal val mutableState: MutableStateFlow<SpeechToTextState> = MutableStateFlow(initialState)

    @Volatile
    private var closed = false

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
                            errorCode = SpeechToTextErrorCode.MODEL_ACTIVATION_FAILED,
                            fallbackMessage = "Unable to change selection.",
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
}
