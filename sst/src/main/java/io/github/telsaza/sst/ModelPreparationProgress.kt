/*
 * Holds one progress report for model preparation: the phase, an optional fraction and optional
 * byte counts. Construction checks the fields, so any out-of-range value throws
 * IllegalArgumentException.
 */
package io.github.telsaza.sst

public data class ModelPreparationProgress(
    val modelId: String?,
    val phase: Phase,
    val fraction: Double?,
    val status: String?,
    val bytesDownloaded: Long? = null,
    val totalBytes: Long? = null,
    val artifactId: String? = null,
) {
    public enum class Phase {
        RESOLVING,
        DOWNLOADING,
        VERIFYING,
        ACTIVATING,
    }

    init {
        require(modelId == null || modelId.isNotBlank()) { "modelId must be null or non-blank" }
        require(fraction == null || fraction in 0.0..1.0) { "fraction must be between zero and one" }
        require(bytesDownloaded == null || bytesDownloaded >= 0L) { "bytesDownloaded must not be negative" }
        require(totalBytes == null || totalBytes >= 0L) { "totalBytes must not be negative" }
        // The two counts are compared only when both are present; 500 of 400 bytes fails, while
        // 500 with no total passes.
        require(bytesDownloaded == null || totalBytes == null || bytesDownloaded <= totalBytes) {
            "bytesDownloaded must not exceed totalBytes"
        }
    }
}
