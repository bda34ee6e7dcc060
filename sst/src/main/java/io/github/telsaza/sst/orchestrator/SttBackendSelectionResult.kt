/*
 * Records the chosen backend, how it was chosen, a reason text and any rejected candidates, which
 * default to empty.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend

data class SttBackendSelectionResult(
    val backend: SttInferenceBackend,
    val source: SttBackendSelectionSource,
    val reason: String,
    val rejectedCandidates: List<SttBackendCandidateRejection> = emptyList()
)
