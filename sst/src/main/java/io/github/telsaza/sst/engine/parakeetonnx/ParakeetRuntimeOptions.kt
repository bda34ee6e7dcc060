/*
 * Holds the runtime settings for the Parakeet ONNX engine (requested backend, GPU device index,
 * intra-op thread count, CPU fallback and benchmark flags) and converts them to and from JSON
 * through one shared private codec. Snake_case serial names set the JSON keys. Every field has a
 * default, so a partial JSON object fills gaps with CPU, device 0, 4 threads, fallback on and
 * benchmark off.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttInferenceBackend
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Runtime options for the Parakeet ONNX engine, exchanged as JSON.
 */
@Serializable
data class ParakeetRuntimeOptions(
    @SerialName("requested_backend")
    val requestedBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    @SerialName("gpu_device")
    val gpuDevice: Int = 0,
    @SerialName("intra_op_num_threads")
    val intraOpNumThreads: Int = 4,
    @SerialName("allow_cpu_fallback")
    val allowCpuFallback: Boolean = true,
    @SerialName("benchmark_mode")
    val benchmarkMode: Boolean = false
) {
    fun toJson(): String = codec.encodeToString(this)

    companion object {
        // Instance built with every default, so it is the CPU backend with fallback allowed.
        val Cpu = ParakeetRuntimeOptions()

        fun fromBackend(
            backend: SttInferenceBackend,
            allowCpuFallback: Boolean = true,
            benchmarkMode: Boolean = false
        ): ParakeetRuntimeOptions {
            // gpuDevice and intraOpNumThreads keep their defaults of 0 and 4 here.
            return ParakeetRuntimeOptions(
                requestedBackend = backend,
                allowCpuFallback = allowCpuFallback,
                benchmarkMode = benchmarkMode
            )
        }

        fun fromJson(value: String): ParakeetRuntimeOptions {
            // decodeFromString throws a SerializationException on malformed JSON or a mistyped
            // value.
            return codec.decodeFromString(value)
        }

        // With ignoreUnknownKeys, JSON carrying extra keys still decodes instead of failing.
        private val codec = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
