/*
 * Records a backend that selection rejected, along with the reason.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend

data class SttBackendCandidateRejection(
    val backend: SttInferenceBackend,
    val reason: String,
)
