/*
 * Describes one speech-to-text failure: a code, a required readable message, and an optional
 * cause, recovery hint and model-resolution reason.
 */
package io.github.telsaza.sst

data class SpeechToTextError(
    val code: SpeechToTextErrorCode,
    val message: String,
    val cause: Throwable? = null,
    val recovery: String? = null,
    val resolutionReason: SpeechModelResolutionReason? = null,
) {
    /**
     * Construction throws IllegalArgumentException for a blank message or for a recovery that is
     * non-null but blank.
     */
    init {
        require(message.isNotBlank()) { "Speech-to-text error message must not be blank" }
        require(recovery == null || recovery.isNotBlank()) { "recovery must be null or non-blank" }
    }
}

/**
 * Thrown where an API cannot return a SpeechOutcome, such as inside a Flow; it carries the error.
 */
class SpeechToTextException(val error: SpeechToTextError) : Exception(error.message, error.cause)

fun SpeechToTextError.asException(): SpeechToTextException = SpeechToTextException(this)
