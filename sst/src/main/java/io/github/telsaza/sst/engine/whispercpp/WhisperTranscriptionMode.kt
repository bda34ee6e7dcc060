/*
 * Declares three fixed modes, and their ordinals follow declaration order.
 */
package io.github.telsaza.sst.engine.whispercpp

/** whisper.cpp transcription mode. */
public enum class WhisperTranscriptionMode {
    AUTO_TRANSCRIBE,
    FORCED_LANGUAGE,
    DETECT_ONLY,
}
