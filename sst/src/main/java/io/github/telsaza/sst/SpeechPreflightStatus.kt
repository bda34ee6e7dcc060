/*
 * Three readiness levels; only BLOCKED makes a preflight report refuse transcription.
 */
package io.github.telsaza.sst

/** Aggregate readiness state. */
enum class SpeechPreflightStatus {
    READY,
    WARNING,
    BLOCKED,
}
