/*
 * Stages reported through setup events during local model setup.
 */
package io.github.telsaza.sst.engine.whispercpp

enum class WhisperLocalSetupState {
    IDLE,
    RESOLVING,
    DOWNLOADING,
    VERIFYING,
    ACTIVATING,
    READY,
    FAILED
}
