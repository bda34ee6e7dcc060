/*
 * Holds captured PCM bytes in pcm16Le, with their sample rate and channel count, and compares them
 * by content.
 */
package io.github.telsaza.sst.audio.capture

public data class SttCapturedPcm(
    val sampleRateHz: Int,
    val channels: Int,
    val pcm16Le: ByteArray,
) {
    // Compares the PCM bytes by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as SttCapturedPcm
        return sampleRateHz == other.sampleRateHz &&
            channels == other.channels &&
            pcm16Le.contentEquals(other.pcm16Le)
    }

    /**
     * Uses the array's content hash, so two instances with equal bytes hash alike and stay
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = sampleRateHz
        result = 31 * result + channels
        result = 31 * result + pcm16Le.contentHashCode()
        return result
    }
}
