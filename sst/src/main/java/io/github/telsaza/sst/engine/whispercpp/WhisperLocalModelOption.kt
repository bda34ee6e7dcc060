/*
 * Describes one downloadable whisper model and rejects bad metadata when it is constructed. Every
 * instance has non-blank text fields, a positive size if one is given, and a well-formed hash if
 * one is given. The execution mode is fixed to batch, so streaming support is always false.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttExecutionMode

data class WhisperLocalModelOption(
    val id: String,
    val displayName: String,
    val preset: WhisperLocalPreset,
    val engineId: String,
    val version: String,
    val downloadUrl: String,
    val fileName: String,
    val expectedSizeBytes: Long? = null,
    val sha256: String? = null,
    val languageHint: String? = null,
    val languages: Set<String> = emptySet()
) {
    val executionMode: SttExecutionMode
        get() = SttExecutionMode.BATCH
    val supportsStreaming: Boolean
        get() = executionMode != SttExecutionMode.BATCH

    init {
        // On the first failing check, require throws IllegalArgumentException with that check's
        // message, so the checks run in this order.
        require(id.isNotBlank()) { "id must not be blank" }
        require(displayName.isNotBlank()) { "displayName must not be blank" }
        require(engineId.isNotBlank()) { "engineId must not be blank" }
        require(version.isNotBlank()) { "version must not be blank" }
        require(downloadUrl.isNotBlank()) { "downloadUrl must not be blank" }
        require(fileName.isNotBlank()) { "fileName must not be blank" }
        // Null means the size is unknown; 0 or a negative value throws, while 1048576 passes.
        require(expectedSizeBytes == null || expectedSizeBytes > 0) {
            "expectedSizeBytes must be greater than zero"
        }
        // Through isSha256Hex, a 64-digit hash in upper or lower case passes, while 63 digits or a
        // non-hex letter throws.
        require(sha256 == null || sha256.isSha256Hex()) {
            "sha256 must contain 64 hexadecimal characters"
        }
    }
}
