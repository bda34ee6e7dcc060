/*
 * Lists the stages a speech engine setup reports, from IDLE through READY, or FAILED.
 */
package io.github.telsaza.sst

enum class SpeechEngineSetupState {
    IDLE,
    RESOLVING,
    DOWNLOADING,
    VERIFYING,
    ACTIVATING,
    READY,
    FAILED,
}
