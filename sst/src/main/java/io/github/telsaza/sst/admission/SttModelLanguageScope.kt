/*
 * Lists the language coverage a model may declare, including an unknown case.
 */
package io.github.telsaza.sst.admission

enum class SttModelLanguageScope {
    ENGLISH_ONLY,
    MULTILINGUAL,
    LOCALE_SET,
    UNKNOWN
}
