/*
 * Describes one progress report during engine setup: a setup state with optional progress, byte
 * counts and artifact id, all checked on construction.
 */
package io.github.telsaza.sst

data class SpeechEngineSetupEvent(
    val state: SpeechEngineSetupState,
    val progressFraction: Float? = null,
    val message: String = "",
    val bytesDownloaded: Long? = null,
    val totalBytes: Long? = null,
    val artifactId: String? = null,
) {
    init {
        require(progressFraction == null || progressFraction in 0f..1f) {
            "progressFraction must be between zero and one"
        }
        require(bytesDownloaded == null || bytesDownloaded >= 0) {
            "bytesDownloaded must not be negative"
        }
        require(totalBytes == null || totalBytes >= 0) { "totalBytes must not be negative" }
        // This applies only when both counts are known; 50 of 100 bytes passes, and 150 of 100
        // throws.
        require(bytesDownloaded == null || totalBytes == null || bytesDownloaded <= totalBytes) {
            "bytesDownloaded must not exceed totalBytes"
        }
    }
}
