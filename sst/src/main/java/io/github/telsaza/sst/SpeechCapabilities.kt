/*
 * Describes what a platform runtime can do; every flag defaults to false and the backend set to
 * empty, so an unconfigured runtime advertises nothing.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

/** Capabilities advertised by a platform runtime. */
data class SpeechCapabilities(
    val supportsLocalModels: Boolean = false,
    val supportsRecording: Boolean = false,
    val supportsInputDeviceSelection: Boolean = false,
    val supportsRealtimeInputMeter: Boolean = false,
    val supportedInferenceBackends: Set<SttInferenceBackend> = emptySet(),
) {
    init {
        // Construction throws IllegalArgumentException if AUTO appears, while an empty set passes.
        require(SttInferenceBackend.AUTO !in supportedInferenceBackends) {
            "supportedInferenceBackends must contain only concrete backends"
        }
    }
}
