/*
 * Records the backend that was requested against the one actually used, plus native build
 * settings; the defaults describe a CPU-only run with fallback allowed.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttInferenceBackend

data class WhisperRuntimeInfo(
    val requestedBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val effectiveBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val compiledBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU),
    val gpuDevice: Int = 0,
    val flashAttention: Boolean = false,
    val cpuFallbackAllowed: Boolean = true,
    val cpuFallbackUsed: Boolean = false,
    val nativeBuildId: String = "unknown",
)
