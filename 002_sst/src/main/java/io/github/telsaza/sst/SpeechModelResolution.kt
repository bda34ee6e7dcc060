/*
 * The result of resolving a model for a language and mode is either a direct match, a fallback
 * that carries its reason, or no model at all.
 */
package io.github.telsaza.sst

public sealed interface SpeechModelResolution {
    public data class Resolved(
        val model: SpeechModel,
        val mode: SpeechTranscriptionMode,
        val language: String,
    ) : SpeechModelResolution

    public data class Fallback(
        val model: SpeechModel,
        val mode: SpeechTranscriptionMode,
        val language: String,
        val reason: SpeechModelResolutionReason,
    ) : SpeechModelResolution

    /**
     * This case carries only the reason and gives no model, mode or language.
     */
    public data class Unavailable(
        val reason: SpeechModelResolutionReason,
    ) : SpeechModelResolution
}
