/*
 * Five buckets that a resolved model option can be shown under.
 */
package io.github.telsaza.sst

/** Presentation grouping for a resolved model option. */
public enum class SpeechModelSection {
    RECOMMENDED,
    COMPATIBLE,
    RISKY,
    BLOCKED,
    UNAVAILABLE,
}
