/*
 * One engine setup update: a state plus optional progress, message, byte counts and artifact id.
 */
package io.github.telsaza.sst.orchestrator

data class SttEngineSetupEvent(
    val state: SttEngineSetupState,
    val progressFraction: Float? = null,
    val message: String = "",
    val bytesDownloaded: Long? = null,
    val totalBytes: Long? = null,
    val artifactId: String? = null
)
