/*
 * Carries one numbered block of 16-bit little-endian PCM with its format.
 */
package io.github.telsaza.sst.audio.capture

public data class SttPcmChunk(
    val sequence: Long,
    val sampleRateHz: Int,
    val channels: Int,
    val pcm16Le: ByteArray,
    val capturedAtEpochMs: Long? = null,
)
