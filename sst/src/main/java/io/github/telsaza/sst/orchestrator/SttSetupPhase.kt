/*
 * Model setup progress from resolving through download, verification and activation, ending READY
 * or FAILED.
 */
package io.github.telsaza.sst.orchestrator

enum class SttSetupPhase {
    IDLE,
    RESOLVING,
    DOWNLOADING,
    VERIFYING,
    ACTIVATING,
    READY,
    FAILED
}
