/*
 * Defines a warning-level opt-in marker, so using annotated streaming APIs without opting in
 * produces a warning rather than an error.
 */
package io.github.telsaza.sst

/**
 * Marks the real-time transcription surface; batch-only models are rejected.
 */
@RequiresOptIn(
    message = "Streaming transcription requires a model that natively streams; batch-only models are rejected.",
    level = RequiresOptIn.Level.WARNING,
)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExperimentalSpeechStreamingApi
