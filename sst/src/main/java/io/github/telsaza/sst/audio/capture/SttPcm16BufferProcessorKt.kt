/*
 * Little-endian 16-bit read and write helpers for byte arrays, shared by the capture code.
 */
@file:JvmName("SttPcm16BufferProcessorKt")

package io.github.telsaza.sst.audio.capture

internal fun ByteArray.readInt16Le(offset: Int): Short {
    val lo = this[offset].toInt() and 0xff
    // The high byte is left unmasked, so its sign carries through, and toShort keeps the low 16
    // bits.
    val hi = this[offset + 1].toInt()
    return ((hi shl 8) or lo).toShort()
}

internal fun ByteArray.writeInt16Le(offset: Int, value: Short) {
    val intValue = value.toInt()
    this[offset] = (intValue and 0xff).toByte()
    this[offset + 1] = ((intValue ushr 8) and 0xff).toByte()
}
