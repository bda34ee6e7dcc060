/*
 * Setup stages that an SttEngineSetupEvent reports; READY and FAILED come last.
 */
package io.github.telsaza.sst.orchestrator

enum class SttEngineSetupState {
    IDLE,
    RESOLVING,
    DOWNLOADING,
    VERIFYING,
    ACTIVATING,
    READY,
    FAILED
}
