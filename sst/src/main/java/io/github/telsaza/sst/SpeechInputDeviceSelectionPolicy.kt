/*
 * Null means keep the current choice; any other value is the device id to switch to.
 */
package io.github.telsaza.sst

/**
 * Shared policy for deciding which discovered input device should be selected
 * when there is no persisted or active selection that matches a discovered device.
 */
object SpeechInputDeviceSelectionPolicy {
    fun fallbackDeviceId(
        devices: List<SpeechInputDevice>,
        selectedDeviceId: String?,
        persistedDeviceId: String?,
    ): String? {
        if (devices.isEmpty()) return null

        val effectivePreferredId = selectedDeviceId ?: persistedDeviceId
        if (effectivePreferredId?.let { id -> devices.any { device -> device.id == id } } == true) {
            return null
        }
        // A selected id that matches no device gives way to a persisted one that does.
        if (devices.any { device -> device.id == persistedDeviceId }) return persistedDeviceId

        // Prefers the device whose id is "default", otherwise the first device; ids [a, b] with
        // preference c give a.
        return devices.firstOrNull { it.id == "default" }?.id ?: devices.first().id
    }
}
