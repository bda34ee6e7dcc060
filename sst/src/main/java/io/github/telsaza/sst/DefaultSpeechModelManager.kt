/*
 * Implements model management by delegating every operation to the DefaultSpeechToText owner,
 * which holds the selected-model state. Most members are one-line forwards. resolve wraps its
 * loose arguments into a language-based selection. prepare must select the model before preparing
 * it.
 */
package io.github.telsaza.sst

internal class DefaultSpeechModelManager(
    private val owner: DefaultSpeechToText,
) : SpeechModelManager {
    override suspend fun list(): SpeechOutcome<List<SpeechModel>> = owner.availableModels()

    override suspend fun select(modelId: String): SpeechOutcome<Unit> = owner.selectModel(modelId)

    override suspend fun select(selection: ModelSelection): SpeechOutcome<Unit> =
        owner.select(selection)

    override suspend fun resolve(
        language: String,
        mode: SpeechTranscriptionMode,
        allowRiskyModels: Boolean,
        fallbackToBatch: Boolean,
    ): SpeechOutcome<SpeechModelResolution> {
        // Builds a ModelSelection.ForLanguage, so resolution goes through the same selection-based
        // entry point as select.
        return owner.resolve(
            ModelSelection.ForLanguage(
                language = language,
                mode = mode,
                allowRiskyModels = allowRiskyModels,
                fallbackToBatch = fallbackToBatch,
            ),
        )
    }

    override suspend fun supportedLanguages(
        mode: SpeechTranscriptionMode,
    ): SpeechOutcome<Set<String>> = owner.supportedLanguages(mode)

    override suspend fun prepare(modelId: String): SpeechOutcome<SpeechModel> {
        val selection = owner.selectModel(modelId)
        // Stop on a failed selection and return that Failure unchanged. owner.prepare() takes no
        // model id, so it depends on this selection having succeeded.
        if (selection is SpeechOutcome.Failure) {
            return selection
        }
        return owner.prepare()
    }

    override suspend fun repair(modelId: String): SpeechOutcome<SpeechModel> = owner.repair(modelId)

    override suspend fun unload(modelId: String): SpeechOutcome<Unit> = owner.unload(modelId)

    override suspend fun delete(modelId: String): SpeechOutcome<Unit> = owner.delete(modelId)
}
