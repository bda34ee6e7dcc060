/*
 * Normalizes language tags into a canonical hyphenated form and compares them by primary language.
 * normalize checks the primary subtag and every later subtag, maps deprecated codes to current
 * ones, collapses traditional Chinese variants to zh-Hant and recases the remaining subtags.
 * matches, supports and normalized all build on normalize, so any tag it rejects never matches and
 * is dropped from normalized sets.
 */
package io.github.telsaza.sst.internal

import java.util.Locale

internal object SttLanguageTags {
    fun normalize(value: String?): String? {
        val parts = value
            ?.trim()
            ?.replace('_', '-')
            ?.split('-')
            ?: return null
        val primary = parts.first()
        // The primary subtag must be two or three ASCII letters, so blank input, "e" or "e1" all
        // return null.
        if (primary.length !in 2..3 || !primary.all(::isAsciiLetter)) return null
        if (parts.drop(1).any { part ->
                part.length !in 1..8 || !part.all { isAsciiLetter(it) || it.isDigit() }
            }
        ) {
            return null
        }

        // Map deprecated ISO 639 codes to their current equivalents
        val normalizedPrimary = when (primary.lowercase(Locale.ROOT)) {
            "iw" -> "he"
            "in" -> "id"
            "jw" -> "jv"
            "ji" -> "yi"
            "tl" -> "fil"
            "no" -> "nb"
            else -> primary.lowercase(Locale.ROOT)
        }

        // Any Hant, TW, HK or MO subtag after zh yields zh-Hant and drops every other subtag, e.g.
        // zh_TW becomes zh-Hant.
        if (normalizedPrimary == "zh") {
            val traditional = parts.drop(1).any { part ->
                part.equals("hant", ignoreCase = true) ||
                        part.lowercase(Locale.ROOT) in setOf("tw", "hk", "mo")
            }
            if (traditional) return "zh-Hant"
        }

        val suffix = parts.drop(1).map { part ->
            when {
                // Four-letter subtags are title-cased and two-character ones uppercased, so
                // sr_latn_rs becomes sr-Latn-RS.
                part.length == 4 && part.all(::isAsciiLetter) ->
                    part.lowercase(Locale.ROOT)
                        .replaceFirstChar { it.uppercase(Locale.ROOT) }
                part.length == 2 -> part.uppercase(Locale.ROOT)
                else -> part.lowercase(Locale.ROOT)
            }
        }
        return (listOf(normalizedPrimary) + suffix).joinToString("-")
    }

    fun matches(declared: String, requested: String): Boolean {
        val normalizedDeclared = normalize(declared) ?: return false
        val normalizedRequested = normalize(requested) ?: return false

        // A zh-Hant request accepts any declared Chinese tag, including plain zh and zh-CN.
        if (normalizedRequested == "zh-Hant") {
            return normalizedDeclared == "zh-Hant" ||
                    normalizedDeclared == "zh" ||
                    normalizedDeclared.startsWith("zh-") && normalizedDeclared != "zh-Hant"
        }

        // Otherwise only the primary subtags are compared, so a declared en-GB matches a requested
        // en-US.
        return normalizedDeclared.substringBefore('-') ==
                normalizedRequested.substringBefore('-')
    }

    fun supports(languages: Set<String>, requested: String): Boolean =
        languages.any { matches(it, requested) }

    fun normalized(languages: Set<String>): Set<String> =
        languages.mapNotNull(::normalize).toSet()

    private fun isAsciiLetter(char: Char): Boolean = char in 'a'..'z' || char in 'A'..'Z'
}
