/*
 * Picks an inference backend for a request, or returns null when it makes no choice.
 */
package io.github.telsaza.sst.orchestrator

interface SttInferenceBackendSelector {
    suspend fun select(request: SttBackendSelectionRequest): SttBackendSelectionResult?
}
