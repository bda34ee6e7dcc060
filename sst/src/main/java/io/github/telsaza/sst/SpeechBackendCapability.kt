/*
 * Describes whether one concrete inference backend is available and enabled by default.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

data class SpeechBackendCapability(val backend: SttInferenceBackend, val available: Boolean,
    val defaultEnabled: Boolean) {
    /**
     * AUTO is rejected, so each capability names a real backend.
     */
    init { require(backend != SttInferenceBackend.AUTO) { "backend must be concrete" } }
}
