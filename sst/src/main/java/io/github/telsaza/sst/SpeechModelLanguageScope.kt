/*
 * The scopes cover English only, many languages, a set of locales, or unknown.
 */
package io.github.telsaza.sst

/**
 * Declared language scope of a speech model.
 */
enum class SpeechModelLanguageScope {
    ENGLISH_ONLY,
    MULTILINGUAL,
    LOCALE_SET,
    UNKNOWN,
}
