/*
 * Rewrites each word of a transcription to the spelling given in a vocabulary list, building a
 * lowercase lookup once at construction and consulting it for every regex word match in apply.
 */
package io.github.telsaza.sst.core

/**
 * Normalizes known vocabulary spellings in a transcription.
 *
 * Words are matched case-insensitively and replaced with the spelling given
 * in the vocabulary.
 */
class VocabularyTransform(
    vocabulary: List<String>,
) : SttTextTransform {
    /**
     * When entries collide after lowercasing, associateBy keeps the last one, so "Kotlin" then
     * "KOTLIN" maps "kotlin" to "KOTLIN".
     */
    private val spellingsByLowercase: Map<String, String> =
        vocabulary
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .associateBy { it.lowercase() }

    override fun apply(text: String): String {
        if (spellingsByLowercase.isEmpty()) return text

        // Words missing from the vocabulary keep their original casing.
        return WordRegex.replace(text) { match ->
            spellingsByLowercase[match.value.lowercase()] ?: match.value
        }
    }

    private companion object {
        val WordRegex = Regex("""\b[\p{L}\p{N}.+#-]+(?:\b|(?<=[+#]))""")
    }
}
