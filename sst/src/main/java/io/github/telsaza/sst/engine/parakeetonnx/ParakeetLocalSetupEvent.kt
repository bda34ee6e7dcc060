/*
 * Snapshot of local setup progress: a state plus optional progress fraction, byte counts and
 * artifact id.
 */
package io.github.telsaza.sst.engine.parakeetonnx

data class ParakeetLocalSetupEvent(
    val state: ParakeetLocalSetupState,
    val progressFraction: Float? = null,
    val message: String = "",
    val bytesDownloaded: Long? = null,
    val totalBytes: Long? = null,
    val artifactId: String? = null,
)
