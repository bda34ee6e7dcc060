/*
 * Lists Java Sound mixers with capture lines as input devices, after a fixed default entry, and
 * stores the chosen id in the shared DesktopInputSelectionState.
 */
package io.github.telsaza.sst.audio.capture

import javax.sound.sampled.AudioSystem

internal class DesktopInputDeviceAdapter(
    private val selectionState: DesktopInputSelectionState
) : SttInputDeviceAdapter {
    override val supportsSelection: Boolean = true

    override val selectedDeviceId: String?
        get() = selectionState.selectedDeviceId

    override suspend fun listDevices(): List<SttInputDevice> {
        val mixers = AudioSystem.getMixerInfo().toList()
        // Only mixers that expose capture (target) lines count as input devices
        val inputMixers = mixers.mapNotNull { mixerInfo ->
            val mixer = AudioSystem.getMixer(mixerInfo)
            if (mixer.targetLineInfo.isEmpty()) {
                null
            } else {
                SttInputDevice(
                    mixerInfo.name,
                    mixerInfo.name
                )
            }
        }

        // The default entry always comes first, so the list is never empty; mixers use their name
        // as both id and label.
        return listOf(
            SttInputDevice(
                "default",
                "Default System Input"
            )
        ) + inputMixers
    }

    /**
     * Devices are listed afresh on each call; an unresolved id throws, which runCatching returns
     * as a failure Result, leaving the stored selection unchanged.
     */
    override suspend fun selectDevice(deviceId: String): Result<Unit> = runCatching {
        val available = listDevices()
        val resolved = SttInputDeviceSelectionPolicy.resolveSelectableDeviceId(available, deviceId)
            ?: throw IllegalStateException("Input device '$deviceId' is not available")
        selectionState.selectedDeviceId = resolved
    }
}
