/*
 * Turns the native transcription JSON into the core result type, and throws instead when the
 * payload reports an error.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.core.SttTranscriptionSegment

internal object WhisperNativePayloadCodec {
    fun decode(payload: String): SttTranscriptionResult {
        val parsed = whisperCppNativeJson.decodeFromString(NativeTranscriptionPayload.serializer(), payload)
        // Throws IllegalStateException only for a non-blank "error" entry, so a missing or blank
        // value such as " " lets decoding continue.
        parsed.metadata["error"]
            ?.takeIf { it.isNotBlank() }
            ?.let { error -> throw IllegalStateException("Whisper native transcription failed: $error") }

        // Segments are copied field by field, and metadata passes through unchanged, including any
        // blank error entry.
        return SttTranscriptionResult(
            text = parsed.text,
            segments = parsed.segments.map { segment ->
                SttTranscriptionSegment(
                    text = segment.text,
                    startMs = segment.startMs,
                    endMs = segment.endMs,
                    confidence = segment.confidence,
                )
            },
            detectedLanguage = parsed.language,
            engineMetadata = parsed.metadata,
        )
    }
}
