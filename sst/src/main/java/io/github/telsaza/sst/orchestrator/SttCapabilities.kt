package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttRuntimeBackend

/**
 * What the current runtime can do for STT.
 */
data class SttCapabilities(
    /** True when the current runtime can load and run local model files. */
    val supportsLocalModels: Boolean,
    /** True when the runtime can capture microphone audio. */
    val supportsRecording: Boolean,
    /** True when the runtime lets the caller pick the input device. */
    val supportsInputDeviceSelection: Boolean,
    /** True when the runtime can report a live input level. */
    val supportsRealtimeInputMeter: Boolean,
    /** Engine backends this process can use. */
    val supportedEngineBackends: Set<SttRuntimeBackend>,
    /** Inference backends this process can use. */
    val supportedInferenceBackends: Set<SttInferenceBackend>,
)
