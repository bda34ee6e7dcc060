/*
 * Defines LIVE and BATCH as the only two transcription mode values.
 */
package io.github.telsaza.sst

enum class SpeechTranscriptionMode { LIVE, BATCH }
