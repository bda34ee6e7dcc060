/*
 * Builds the settings that decide how Whisper transcribes: force a language, auto-transcribe, or
 * only detect. It then encodes them as JSON. Both factories normalize a language hint first, and
 * toOptionsJson is the only output.
 */
package io.github.telsaza.sst.engine.whispercpp

import kotlinx.serialization.json.Json

internal data class WhisperTranscriptionPolicy(
    val mode: WhisperTranscriptionMode,
    val requestedLanguage: String?,
    val fallbackEnabled: Boolean,
) {
    /**
     * The mode is sent by its enum name.
     */
    fun toOptionsJson(): String = codec.encodeToString(
        WhisperNativeOptions.serializer(),
        WhisperNativeOptions(
            mode = mode.name,
            requestedLanguage = requestedLanguage,
            fallbackEnabled = fallbackEnabled,
        ),
    )

    companion object {
        private val codec = Json {
            // Null fields, such as a missing requestedLanguage, are left out rather than written
            // as null.
            explicitNulls = false
            encodeDefaults = true
        }

        // Both factories always turn fallback off.
        fun forInteractiveTranscription(languageHint: String?): WhisperTranscriptionPolicy {
            val normalizedHint = normalizeLanguageHint(languageHint)
            // "auto" counts as no hint. For example, "EN-us" becomes "en" and forces that
            // language, while "auto", "system" or blank fall back to AUTO_TRANSCRIBE.
            return if (normalizedHint != null && normalizedHint != "auto") {
                WhisperTranscriptionPolicy(
                    mode = WhisperTranscriptionMode.FORCED_LANGUAGE,
                    requestedLanguage = normalizedHint,
                    fallbackEnabled = false,
                )
            } else {
                WhisperTranscriptionPolicy(
                    mode = WhisperTranscriptionMode.AUTO_TRANSCRIBE,
                    requestedLanguage = null,
                    fallbackEnabled = false,
                )
            }
        }

        fun detectOnly(languageHint: String? = null): WhisperTranscriptionPolicy {
            val normalizedHint = normalizeLanguageHint(languageHint)
            return WhisperTranscriptionPolicy(
                mode = WhisperTranscriptionMode.DETECT_ONLY,
                requestedLanguage = normalizedHint.takeUnless { it == "auto" },
                fallbackEnabled = false,
            )
        }

        // Reduces a locale tag such as "en-US" or "pt_BR" to its lowercase language code;
        // blank input and "system" yield null.
        fun normalizeLanguageHint(languageHint: String?): String? = languageHint
            ?.trim()
            ?.lowercase()
            ?.substringBefore('-')
            ?.substringBefore('_')
            ?.takeIf { it.isNotBlank() && it != "system" }
    }
}
