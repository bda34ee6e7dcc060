/*
 * Groups the sample format, data size and duration that describe one WAV recording.
 */
package io.github.telsaza.sst.audio.capture

internal data class SttWhisperWavInfo(
    val sampleRateHz: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val dataSizeBytes: Long,
    val durationMs: Long,
)
