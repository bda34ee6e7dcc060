/*
 * Declares suspend operations that list, select, prepare, repair, unload and delete speech models
 * by id. Each operation reports its result through SpeechOutcome. Implementations must supply the
 * id-based operations. The resolve, supportedLanguages and policy-based select members have
 * defaults that report the feature as unsupported or empty.
 */
package io.github.telsaza.sst

interface SpeechModelManager {

    suspend fun list(): SpeechOutcome<List<SpeechModel>>

    suspend fun select(modelId: String): SpeechOutcome<Unit>

    suspend fun prepare(modelId: String): SpeechOutcome<SpeechModel>

    suspend fun repair(modelId: String): SpeechOutcome<SpeechModel>

    suspend fun unload(modelId: String): SpeechOutcome<Unit>

    suspend fun delete(modelId: String): SpeechOutcome<Unit>

    /**
     * The default ignores every argument and always returns a Failure with UNSUPPORTED_FEATURE.
     */
    suspend fun resolve(
        language: String,
        mode: SpeechTranscriptionMode,
        allowRiskyModels: Boolean = false,
        fallbackToBatch: Boolean = true,
    ): SpeechOutcome<SpeechModelResolution> {
        return SpeechOutcome.Failure(
            SpeechToTextError(
                code = SpeechToTextErrorCode.UNSUPPORTED_FEATURE,
                message = "Language resolution is not implemented.",
            ),
        )
    }

    /**
     * The default returns Success with an empty set, not a Failure.
     */
    suspend fun supportedLanguages(mode: SpeechTranscriptionMode): SpeechOutcome<Set<String>> {
        return SpeechOutcome.Success(emptySet())
    }

    /**
     * An Exact selection is passed to select(modelId), and any other ModelSelection fails with
     * UNSUPPORTED_FEATURE.
     */
    suspend fun select(selection: ModelSelection): SpeechOutcome<Unit> {
        return if (selection is ModelSelection.Exact) {
            select(selection.modelId)
        } else {
            SpeechOutcome.Failure(
                SpeechToTextError(
                    code = SpeechToTextErrorCode.UNSUPPORTED_FEATURE,
                    message = "Selection policies are not implemented.",
                ),
            )
        }
    }
}
