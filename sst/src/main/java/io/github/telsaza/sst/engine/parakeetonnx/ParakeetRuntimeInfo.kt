/*
 * Records the requested and effective inference backends together with thread, GPU and fallback
 * settings. Every default describes a CPU-only setup.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttInferenceBackend

@Deprecated(
    message = "Unused; scheduled for removal in the next major version.",
    level = DeprecationLevel.WARNING
)
data class ParakeetRuntimeInfo(
    val requestedBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val effectiveBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val compiledBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU),
    val gpuDevice: Int = 0,
    val intraOpNumThreads: Int = 4,
    val cpuFallbackAllowed: Boolean = true,
    val cpuFallbackUsed: Boolean = false,
    val nativeBuildId: String = "unknown"
)
