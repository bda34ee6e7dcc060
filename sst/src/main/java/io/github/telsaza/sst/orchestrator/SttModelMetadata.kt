/*
 * Derives display metadata from substrings of the id, ignoring case: the provider comes from the
 * engine id, and the parameter count and quantization come from the model id. An id that matches
 * nothing gives an empty provider or null.
 */
package io.github.telsaza.sst.orchestrator

internal object SttModelMetadata {
    fun providerFor(engineId: String): String =
        when {
            engineId.contains("parakeet", ignoreCase = true) -> "NVIDIA"
            engineId.contains("whisper", ignoreCase = true) -> "OpenAI"
            else -> ""
        }

    fun parametersFor(modelId: String): String? =
        when {
            modelId.contains("0.6b", ignoreCase = true) -> "0.6B"
            else -> null
        }

    fun quantizationFor(modelId: String): String? =
        when {
            modelId.contains("int8", ignoreCase = true) -> "INT8"
            else -> null
        }
}
