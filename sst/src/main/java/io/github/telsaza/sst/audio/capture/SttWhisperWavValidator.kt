/*
 * Checks a WAV file in memory before it is used as Whisper input, and returns its format and
 * length or throws IllegalArgumentException. It reads the whole file and compares the byte count
 * with the metadata size, then checks the RIFF/WAVE header. It then walks the chunks from byte 12,
 * keeping the fmt fields and data size. Only after the walk does it require each field and compare
 * it with the fixed 16 kHz, mono, 16-bit PCM limits.
 */
package io.github.telsaza.sst.audio.capture

import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Validates that a WAV file is 16 kHz, mono, 16-bit PCM input for Whisper.
 */
internal object SttWhisperWavValidator {
    private const val RequiredSampleRateHz = 16_000
    private const val RequiredChannels = 1
    private const val RequiredBitsPerSample = 16
    private const val PcmAudioFormat = 1
    /**
     * A canonical PCM WAV header alone is 44 bytes, so shorter files are rejected before any read.
     */
    private const val MinimumWavBytes = 44L

    fun validateWhisperInputFile(
        path: String,
        fileSystem: FileSystem = PlatformSttAudioFileSystem.default,
    ): SttWhisperWavInfo {
        val okioPath = path.toPath()
        val metadata = fileSystem.metadataOrNull(okioPath) ?: invalid(path, "file does not exist")
        val size = metadata.size ?: invalid(path, "file size is unavailable")
        if (size < MinimumWavBytes) invalid(path, "file is too small to be a WAV file: ${size}B")

        val bytes = fileSystem.source(okioPath).buffer().use { source -> source.readByteArray() }
        // The size checks and chunk bounds below rely on bytes.size, so a file that changed
        // between the metadata call and the read is rejected.
        if (bytes.size.toLong() != size) {
            invalid(path, "file size changed while reading: metadata=${size}B actual=${bytes.size}B")
        }
        if (!bytes.hasAsciiAt(0, "RIFF")) invalid(path, "missing RIFF header")
        if (!bytes.hasAsciiAt(8, "WAVE")) invalid(path, "missing WAVE signature")

        var offset = 12
        var audioFormat: Int? = null
        var channels: Int? = null
        var sampleRate: Int? = null
        var bitsPerSample: Int? = null
        var dataSize: Long? = null

        // Each chunk needs an 8-byte header made of a 4-byte id and a 32-bit little-endian size,
        // and trailing bytes too short for a header end the walk. A later fmt or data chunk
        // overwrites earlier values.
        while (offset + 8 <= bytes.size) {
            val chunkId = bytes.asciiAt(offset, 4)
            val chunkSize = bytes.readUInt32Le(offset + 4)
            val chunkDataOffset = offset + 8
            val chunkEnd = chunkDataOffset.toLong() + chunkSize
            // chunkEnd is a Long, so a chunk size near 4 GiB is compared here without wrapping the
            // Int offset.
            if (chunkEnd > bytes.size) invalid(path, "chunk '$chunkId' exceeds file size")

            when (chunkId) {
                "fmt " -> {
                    // Format, channels, sample rate and bit depth sit at bytes 0, 2, 4 and 14 of
                    // the 16-byte PCM fmt body.
                    if (chunkSize < 16) invalid(path, "fmt chunk is too small")
                    audioFormat = bytes.readUInt16Le(chunkDataOffset)
                    channels = bytes.readUInt16Le(chunkDataOffset + 2)
                    sampleRate = bytes.readInt32Le(chunkDataOffset + 4)
                    bitsPerSample = bytes.readUInt16Le(chunkDataOffset + 14)
                }
                "data" -> dataSize = chunkSize
            }

            offset = chunkEnd.toInt()
            // Chunks are padded to even length: a 3-byte chunk at offset 12 ends at 23, so the
            // next header is read at 24.
            if (offset % 2 != 0) offset += 1
        }

        val resolvedAudioFormat = audioFormat ?: invalid(path, "missing fmt chunk")
        val resolvedChannels = channels ?: invalid(path, "missing channel count")
        val resolvedSampleRate = sampleRate ?: invalid(path, "missing sample rate")
        val resolvedBitsPerSample = bitsPerSample ?: invalid(path, "missing bit depth")
        val resolvedDataSize = dataSize ?: invalid(path, "missing data chunk")
        if (resolvedAudioFormat != PcmAudioFormat) {
            invalid(path, "unsupported WAV audio format: $resolvedAudioFormat; expected PCM=$PcmAudioFormat")
        }
        if (resolvedChannels != RequiredChannels) {
            invalid(path, "unsupported channel count: $resolvedChannels; expected $RequiredChannels")
        }
        if (resolvedSampleRate != RequiredSampleRateHz) {
            invalid(path, "unsupported sample rate: ${resolvedSampleRate}Hz; expected ${RequiredSampleRateHz}Hz")
        }
        if (resolvedBitsPerSample != RequiredBitsPerSample) {
            invalid(path, "unsupported bit depth: $resolvedBitsPerSample; expected $RequiredBitsPerSample")
        }
        if (resolvedDataSize <= 0L) invalid(path, "empty data chunk")

        val bytesPerSampleFrame = resolvedChannels * (resolvedBitsPerSample / 8)
        // The data size must be a whole number of frames, and for mono 16-bit one frame is 1 × 2 =
        // 2 bytes.
        if (bytesPerSampleFrame <= 0 || resolvedDataSize % bytesPerSampleFrame != 0L) {
            invalid(path, "data chunk is not aligned to PCM sample frames")
        }
        val frames = resolvedDataSize / bytesPerSampleFrame
        // Integer division truncates, so 32,000 data bytes / 2 = 16,000 frames, and 16,000 × 1,000
        // / 16,000 = 1,000 ms.
        val durationMs = frames * 1_000 / resolvedSampleRate

        return SttWhisperWavInfo(
            sampleRateHz = resolvedSampleRate,
            channels = resolvedChannels,
            bitsPerSample = resolvedBitsPerSample,
            dataSizeBytes = resolvedDataSize,
            durationMs = durationMs,
        )
    }

    /**
     * Returning Nothing lets callers use it after ?: and treat the code after it as unreachable.
     */
    private fun invalid(path: String, reason: String): Nothing {
        throw IllegalArgumentException("Invalid Whisper WAV input at $path: $reason")
    }

    private fun ByteArray.hasAsciiAt(offset: Int, value: String): Boolean {
        return offset >= 0 && offset + value.length <= size && asciiAt(offset, value.length) == value
    }

    private fun ByteArray.asciiAt(offset: Int, length: Int): String {
        return buildString(length) {
            for (index in 0 until length) append(this@asciiAt[offset + index].toInt().toChar())
        }
    }

    private fun ByteArray.readUInt16Le(offset: Int): Int {
        return (get(offset).toInt() and 0xFF) or ((get(offset + 1).toInt() and 0xFF) shl 8)
    }

    private fun ByteArray.readInt32Le(offset: Int): Int {
        return (get(offset).toInt() and 0xFF) or
            ((get(offset + 1).toInt() and 0xFF) shl 8) or
            ((get(offset + 2).toInt() and 0xFF) shl 16) or
            ((get(offset + 3).toInt() and 0xFF) shl 24)
    }

    private fun ByteArray.readUInt32Le(offset: Int): Long {
        // Masking the sign-extended Int to 32 bits gives 0..4,294,967,295, so large chunk sizes
        // stay positive.
        return readInt32Le(offset).toLong() and 0xFFFF_FFFFL
    }
}
