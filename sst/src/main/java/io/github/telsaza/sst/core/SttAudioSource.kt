/*
 * Represents audio input either as a file path or as in-memory PCM16 little-endian bytes that
 * carry their own sample rate and channel count.
 */
package io.github.telsaza.sst.core

import okio.Path

sealed interface SttAudioSource {
    data class FilePath(val path: Path) : SttAudioSource

    /**
     * PCM16 little-endian input.
     */
    data class PcmFrames(
        val sampleRateHz: Int,
        val channels: Int,
        val pcm16Le: ByteArray,
    ) : SttAudioSource {
        /** Bytes of one frame: one 16-bit sample per channel. */
        val frameSizeBytes: Int get() = channels * 2

        /**
         * Compares pcm16Le by content rather than by reference, so frames with equal bytes, rate
         * and channels count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PcmFrames

            if (sampleRateHz != other.sampleRateHz) return false
            if (channels != other.channels) return false
            if (!pcm16Le.contentEquals(other.pcm16Le)) return false

            return true
        }

        /**
         * Uses contentHashCode so frames that are equal by content also hash alike, which keeps
         * them usable in sets and map keys.
         */
        override fun hashCode(): Int {
            var result = sampleRateHz
            result = 31 * result + channels
            result = 31 * result + pcm16Le.contentHashCode()
            return result
        }
    }
}
