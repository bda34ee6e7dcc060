/*
 * Describes audio stored at an okio Path, with its sample rate, channel count, bit depth and
 * optional duration.
 */
package io.github.telsaza.sst.audio.capture

import okio.Path

@Deprecated("Unused; scheduled for removal in the next major version.", level = DeprecationLevel.WARNING)
public data class SttCapturedAudio(
    val path: Path,
    val sampleRateHz: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val durationMs: Long? = null,
)
