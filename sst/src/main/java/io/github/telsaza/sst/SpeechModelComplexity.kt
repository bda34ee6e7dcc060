/*
 * Grades model size from TINY up to LARGE; UNKNOWN is declared last, so it has the highest
 * ordinal.
 */
package io.github.telsaza.sst

enum class SpeechModelComplexity {
    TINY,
    BASE,
    MEDIUM,
    LARGE,
    UNKNOWN,
}
