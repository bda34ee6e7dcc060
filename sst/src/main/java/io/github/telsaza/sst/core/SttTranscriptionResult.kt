/*
 * Outcome of a transcription: full text, its segments, and the optional detected language and
 * metadata.
 */
package io.github.telsaza.sst.core

data class SttTranscriptionResult(
    val text: String,
    val segments: List<SttTranscriptionSegment>,
    val detectedLanguage: String? = null,
    val engineMetadata: Map<String, String> = emptyMap(),
)
