/*
 * Serializable options for the native whisper layer, where only mode is required.
 */
package io.github.telsaza.sst.engine.whispercpp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are serialized as requested_language and fallback_enabled; the language defaults to null
 * and fallback to true.
 */
@Serializable
internal data class WhisperNativeOptions(
    val mode: String,
    @SerialName("requested_language")
    val requestedLanguage: String? = null,
    @SerialName("fallback_enabled")
    val fallbackEnabled: Boolean = true,
)
