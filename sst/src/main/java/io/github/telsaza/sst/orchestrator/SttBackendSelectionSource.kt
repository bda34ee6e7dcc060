/*
 * Names the ways a backend selection can have been made.
 */
package io.github.telsaza.sst.orchestrator

enum class SttBackendSelectionSource {
    EXPLICIT,
    AUTO,
    BENCHMARK,
    FALLBACK
}
