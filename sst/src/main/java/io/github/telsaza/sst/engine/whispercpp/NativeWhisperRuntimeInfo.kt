/*
 * Records which backend a native whisper runtime requested, used and was built with, plus GPU and
 * fallback flags.
 */
package io.github.telsaza.sst.engine.whispercpp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are snake_case; any key missing from the JSON takes its default, giving a CPU-only report.
 */
@Serializable
internal data class NativeWhisperRuntimeInfo(
    @SerialName("requested_backend")
    val requestedBackend: String = "CPU",
    @SerialName("effective_backend")
    val effectiveBackend: String = "CPU",
    @SerialName("compiled_backends")
    val compiledBackends: String = "CPU",
    @SerialName("gpu_device")
    val gpuDevice: Int = 0,
    @SerialName("flash_attention")
    val flashAttention: Boolean = false,
    @SerialName("cpu_fallback_allowed")
    val cpuFallbackAllowed: Boolean = true,
    @SerialName("cpu_fallback_used")
    val cpuFallbackUsed: Boolean = false,
    @SerialName("native_build_id")
    val nativeBuildId: String = "unknown",
)
