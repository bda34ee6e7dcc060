/*
 * Checks a requested device ID against the current list, and picks a fallback when the wanted
 * device is gone.
 */
package io.github.telsaza.sst.audio.capture

internal object SttInputDeviceSelectionPolicy {
    fun resolveSelectableDeviceId(
        devices: List<SttInputDevice>,
        requestedDeviceId: String,
    ): String? {
        val deviceId = requestedDeviceId.trim()
        if (deviceId.isEmpty()) return null
        return devices.firstOrNull { it.id == deviceId }?.id
    }

    fun fallbackDeviceId(
        devices: List<SttInputDevice>,
        selectedDeviceId: String?,
        persistedDeviceId: String?,
    ): String? {
        if (devices.isEmpty()) return null
        val wanted = selectedDeviceId ?: persistedDeviceId
        // Null means keep the current choice, because the wanted device is still present.
        if (wanted != null && devices.any { it.id == wanted }) return null
        // A stale selection gives way to a persisted ID that is still present.
        if (devices.any { it.id == persistedDeviceId }) return persistedDeviceId
        // Prefers the device whose ID is default, else the list's first entry.
        return devices.firstOrNull { it.id == "default" }?.id ?: devices.first().id
    }
}
