package io.github.telsaza.sst

/** Stable reason returned when no model can satisfy the request. */
public enum class SpeechModelResolutionReason {
    /** Malformed or blank locale. */
    INVALID_LANGUAGE,
    /** No model supports the normalized locale. */
    LANGUAGE_NOT_SUPPORTED,
    /** No model supports the requested transcription mode for the locale. */
    NO_STREAMING_MODEL_FOR_LANGUAGE,
    /** Models exist but none is admitted for this device. */
    DEVICE_NOT_ELIGIBLE,
    /** No model with the requested mode has a ready engine. */
    ENGINE_UNAVAILABLE,
    /** Admitted models exceed the caller's download ceiling. */
    DOWNLOAD_LIMIT_EXCEEDED,
}
