/*
 * Device adapter for platforms without device selection: it lists nothing and fails every
 * selection.
 */
package io.github.telsaza.sst.audio.capture

/**
 * Safe default device adapter for platforms without device selection support.
 */
class UnsupportedInputDeviceAdapter(
    private val unsupportedMessage: String = "Input device selection is not supported on this platform",
) : SttInputDeviceAdapter {
    override val supportsSelection: Boolean = false
    override val selectedDeviceId: String? = null

    override suspend fun listDevices(): List<SttInputDevice> = emptyList()

    /**
     * Returns a failed Result with the configured message instead of throwing.
     */
    override suspend fun selectDevice(deviceId: String): Result<Unit> =
        Result.failure(UnsupportedOperationException(unsupportedMessage))
}
