package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend

/** Concrete model definition selected for a preset. */
data class ParakeetLocalResolvedModel(
    val id: String,
    val displayName: String,
    val preset: ParakeetLocalPreset,
    val engineId: String,
    val version: String,
    val encoderPath: String,
    val decoderPath: String,
    val joinerPath: String? = null,
    val tokensPath: String? = null,
    val convFrontendPath: String? = null,
    val tokenizerDirectoryPath: String? = null,
    val family: ParakeetModelFamily = ParakeetModelFamily.TRANSDUCER,
    val languageHint: String? = null,
    val executionMode: SttExecutionMode = family.executionMode,
    val selectedInferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val backendFallbackUsed: Boolean = false,
    val backendFallbackReason: String? = null
)
