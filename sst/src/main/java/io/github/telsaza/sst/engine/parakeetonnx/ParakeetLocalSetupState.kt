/*
 * Stages of local model setup, ending in READY or FAILED.
 */
package io.github.telsaza.sst.engine.parakeetonnx

enum class ParakeetLocalSetupState {
    IDLE,
    RESOLVING,
    DOWNLOADING,
    VERIFYING,
    ACTIVATING,
    READY,
    FAILED,
}
