package io.github.telsaza.sst

/** Total success-or-failure result for a speech operation. */
public sealed interface SpeechOutcome<out T> {
    /** The operation completed with a concrete value. */
    public data class Success<out T>(val value: T) : SpeechOutcome<T>

    /** The operation failed with a typed error. */
    public data class Failure(val error: SpeechToTextError) : SpeechOutcome<Nothing>
}
