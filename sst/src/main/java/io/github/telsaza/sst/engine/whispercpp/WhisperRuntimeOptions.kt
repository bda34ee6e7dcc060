/*
 * Holds the backend settings requested from whisper.cpp and serializes them to JSON with
 * snake_case keys through the shared whisperCppNativeJson. The defaults describe a CPU run with
 * fallback allowed, so Cpu equals a default-constructed instance.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttInferenceBackend
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Structured whisper.cpp backend configuration, serializable to JSON. */
@Serializable
public data class WhisperRuntimeOptions(
    @SerialName("requested_backend")
    val requestedBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    @SerialName("gpu_device")
    val gpuDevice: Int = 0,
    @SerialName("flash_attention")
    val flashAttention: Boolean = false,
    @SerialName("allow_cpu_fallback")
    val allowCpuFallback: Boolean = true,
    @SerialName("benchmark_mode")
    val benchmarkMode: Boolean = false,
) {
    public fun toJson(): String =
        whisperCppNativeJson.encodeToString(serializer(), this)

    public companion object {
        public val Cpu: WhisperRuntimeOptions = WhisperRuntimeOptions()

        // Sets only the backend, fallback and benchmark flags, so gpuDevice stays 0 and
        // flashAttention stays false. Callers that need those values must copy() the result.
        public fun fromBackend(
            backend: SttInferenceBackend,
            allowCpuFallback: Boolean = true,
            benchmarkMode: Boolean = false,
        ): WhisperRuntimeOptions =
            WhisperRuntimeOptions(
                requestedBackend = backend,
                allowCpuFallback = allowCpuFallback,
                benchmarkMode = benchmarkMode,
            )
    }
}
