package io.github.telsaza.sst.engine.whispercpp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized transcription result produced by the native engine.
 */
@Serializable
internal data class NativeTranscriptionPayload(
    val text: String,
    val language: String? = null,
    val segments: List<NativeSegment> = emptyList(),
    @SerialName("engine_metadata") val metadata: Map<String, String> = emptyMap(),
)
