/*
 * Lists input devices and switches between them, and reports a failed selection as a Result.
 */
package io.github.telsaza.sst.audio.capture

public interface SttInputDeviceAdapter {
    public val supportsSelection: Boolean
    public val selectedDeviceId: String?
    public suspend fun listDevices(): List<SttInputDevice>
    public suspend fun selectDevice(deviceId: String): Result<Unit>
}
