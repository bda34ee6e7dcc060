/*
 * One setup progress report, with optional byte counts, progress fraction and artifact id.
 */
package io.github.telsaza.sst.engine.whispercpp

data class WhisperLocalSetupEvent(
    val state: WhisperLocalSetupState,
    val progressFraction: Float? = null,
    val message: String = "",
    val bytesDownloaded: Long? = null,
    val totalBytes: Long? = null,
    val artifactId: String? = null
)
