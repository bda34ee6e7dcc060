/*
 * Gives callers a no-argument entry point that calls the overload with null.
 */
package io.github.telsaza.sst.engine.whispercpp

fun createDefaultWhisperLocalSpeechToText(): WhisperLocalSpeechToText = createDefaultWhisperLocalSpeechToText(null)
