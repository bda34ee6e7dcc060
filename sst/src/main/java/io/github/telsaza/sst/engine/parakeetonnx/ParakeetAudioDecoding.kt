/*
 * Converts 16-bit little-endian mono 16 kHz audio into float samples scaled from -1.0 up to just
 * under 1.0. The audio can be raw PCM frames or a RIFF WAVE byte array. Both paths throw
 * IllegalArgumentException for any other rate, channel count or sample width rather than
 * resampling, so callers always get samples at one fixed rate.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttAudioSource

fun decodePcmFramesToFloatArray(source: SttAudioSource.PcmFrames): FloatArray {
    require(source.sampleRateHz == 16_000) {
        "Only 16000Hz PCM frames are supported (rate=${source.sampleRateHz})"
    }
    require(source.channels == 1) {
        "Only mono PCM frames are supported (channels=${source.channels})"
    }
    // An odd byte count would leave half a sample at the end, so it is rejected instead of being
    // truncated.
    require(source.pcm16Le.size % 2 == 0) {
        "PCM16 payload must contain complete 16-bit samples"
    }
    return FloatArray(source.pcm16Le.size / 2) { index ->
        val low = source.pcm16Le[index * 2].toInt() and 0xFF
        val high = source.pcm16Le[index * 2 + 1].toInt()
        val int16 = ((high shl 8) or low).toShort()
        int16 / 32768.0f
    }
}

/**
 * Header fields are read at the fixed offsets of the canonical 44-byte layout, where the fmt chunk
 * follows the RIFF header directly. Only the data chunk is searched for by walking chunks.
 */
fun decodeWavToFloatArray(wavBytes: ByteArray): FloatArray {
    if (wavBytes.size < 44) {
        throw IllegalArgumentException("Invalid WAV file: size is less than 44 bytes")
    }

    val riffId = String(wavBytes, 0, 4)
    val waveId = String(wavBytes, 8, 4)
    if (riffId != "RIFF" || waveId != "WAVE") {
        throw IllegalArgumentException("Not a valid RIFF WAVE file")
    }

    // Check audio format (1 = PCM)
    val audioFormat = (wavBytes[20].toInt() and 0xFF) or ((wavBytes[21].toInt() and 0xFF) shl 8)
    if (audioFormat != 1) {
        throw IllegalArgumentException("Only uncompressed PCM WAV is supported (format=$audioFormat)")
    }

    // Check channels (1 = Mono)
    val channels = (wavBytes[22].toInt() and 0xFF) or ((wavBytes[23].toInt() and 0xFF) shl 8)
    if (channels != 1) {
        throw IllegalArgumentException("Only mono WAV is supported (channels=$channels)")
    }

    // Check sample rate (16000)
    val sampleRate = (wavBytes[24].toInt() and 0xFF) or
            ((wavBytes[25].toInt() and 0xFF) shl 8) or
            ((wavBytes[26].toInt() and 0xFF) shl 16) or
            ((wavBytes[27].toInt() and 0xFF) shl 24)
    if (sampleRate != 16000) {
        throw IllegalArgumentException("Only 16000Hz WAV is supported (rate=$sampleRate)")
    }

    // Check bits per sample (16)
    val bitsPerSample = (wavBytes[34].toInt() and 0xFF) or ((wavBytes[35].toInt() and 0xFF) shl 8)
    if (bitsPerSample != 16) {
        throw IllegalArgumentException("Only 16-bit WAV is supported (bits=$bitsPerSample)")
    }

    // Find "data" chunk (usually at offset 44 for standard WAV, but could vary)
    var offset = 12
    while (offset + 8 <= wavBytes.size) {
        val chunkId = String(wavBytes, offset, 4)
        // Chunk sizes are unsigned 32-bit values, so they are assembled as Long to stay
        // non-negative even above 2^31.
        val chunkSize = (wavBytes[offset + 4].toLong() and 0xFF) or
                ((wavBytes[offset + 5].toLong() and 0xFF) shl 8) or
                ((wavBytes[offset + 6].toLong() and 0xFF) shl 16) or
                ((wavBytes[offset + 7].toLong() and 0xFF) shl 24)

        if (chunkId == "data") {
            offset += 8
            // A declared size larger than what remains is clamped, so a truncated file yields the
            // samples present. For example, 1000 declared with 600 bytes left gives 300 samples,
            // and an odd size drops its final byte.
            val actualChunkSize = minOf(chunkSize, (wavBytes.size - offset).toLong()).toInt()
            val numSamples = actualChunkSize / 2
            val samples = FloatArray(numSamples)
            for (i in 0 until numSamples) {
                val lower = wavBytes[offset + i * 2].toInt() and 0xFF
                val upper = wavBytes[offset + i * 2 + 1].toInt()
                val shortVal = (upper shl 8) or lower
                samples[i] = shortVal.toShort() / 32768.0f
            }
            return samples
        }
        // This is computed in Long so a huge chunk size cannot overflow Int. A chunk running past
        // the end stops the walk and leads to the missing-data error below.
        val nextOffset = offset.toLong() + 8L + chunkSize + (chunkSize and 1L)
        if (nextOffset > wavBytes.size) break
        offset = nextOffset.toInt()
    }
    throw IllegalArgumentException("Could not find 'data' chunk in WAV file")
}
