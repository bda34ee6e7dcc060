/*
 * Capture settings: output path, format defaulting to 16 kHz mono 16-bit, optional in-memory PCM
 * retention and chunk sink.
 */
package io.github.telsaza.sst.audio.capture

import okio.Path

data class SttAudioCaptureConfig(
    val outputPath: Path,
    val sampleRateHz: Int = 16_000,
    val channels: Int = 1,
    val bitsPerSample: Int = 16,
    val retainPcmInMemory: Boolean = false,
    val pcmChunkSink: SttPcmChunkSink? = null
)
