/*
 * Describes the model picked for local transcription: preset, engine, version and on-disk path,
 * plus the inference backend selected (CPU by default) and any fallback.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttInferenceBackend

data class WhisperLocalResolvedModel(
    val id: String,
    val displayName: String,
    val preset: WhisperLocalPreset,
    val engineId: String,
    val version: String,
    val localModelPath: String,
    val languageHint: String? = null,
    val selectedInferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val backendFallbackUsed: Boolean = false,
    val backendFallbackReason: String? = null
)
