/*
 * Point-in-time view of a capture: recording flag, input level and optional write progress.
 */
package io.github.telsaza.sst.audio.capture

public data class SttAudioCaptureSnapshot(
    val isRecording: Boolean,
    val inputLevel: Float,
    val bytesWritten: Long? = null,
    val lastBufferWriteEpochMs: Long? = null,
    val outputPath: String? = null,
)
