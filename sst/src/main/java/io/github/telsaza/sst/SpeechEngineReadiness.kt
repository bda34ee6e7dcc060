/*
 * Public readiness states for a speech model, matched by name to the internal enum.
 */
package io.github.telsaza.sst

enum class SpeechEngineReadiness {
    READY,
    EXPERIMENTAL,
    NOT_IMPLEMENTED,
    DISABLED
}
