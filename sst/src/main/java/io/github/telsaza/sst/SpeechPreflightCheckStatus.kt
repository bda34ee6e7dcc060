/*
 * Three severities of a preflight result, from passing to blocking.
 */
package io.github.telsaza.sst

/** Severity of a preflight observation. */
public enum class SpeechPreflightCheckStatus {
    PASSED,

    WARNING,

    /** A required condition must be corrected before the operation can proceed. */
    BLOCKED,
}
