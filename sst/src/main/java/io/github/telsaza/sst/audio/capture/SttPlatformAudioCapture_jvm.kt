/*
 * Builds the desktop capture and input-device adapters around one shared selection state, and
 * reads out the bytes a stream still holds after capture.
 */
package io.github.telsaza.sst.audio.capture

public fun createDefaultSttAudioCapturePlatformAdapters(): SttAudioCapturePlatformAdapters =
    SttAudioCapturePlatformAdapters(
        DesktopWavAudioCaptureAdapter(DesktopInputSelectionState),
        DesktopInputDeviceAdapter(DesktopInputSelectionState),
    )

/**
 * Reads at most one buffer per pass until available or read reports nothing, then returns the
 * total passed to onBytes.
 */
internal fun drainAvailableCaptureTail(
    buffer: ByteArray,
    available: () -> Int,
    read: (ByteArray, Int, Int) -> Int,
    onBytes: (Int) -> Unit,
): Long {
    var total = 0L
    while (true) {
        val readable = available()
        if (readable <= 0) return total
        val toRead = readable.coerceAtMost(buffer.size)
        val bytesRead = read(buffer, 0, toRead)
        if (bytesRead <= 0) return total
        onBytes(bytesRead)
        total += bytesRead
    }
}
