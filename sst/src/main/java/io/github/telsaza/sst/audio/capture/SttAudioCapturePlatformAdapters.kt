/*
 * Bundles a platform's capture adapter, which may be null, with its input-device adapter.
 */
package io.github.telsaza.sst.audio.capture

data class SttAudioCapturePlatformAdapters(
    val audioCapture: SttAudioCaptureAdapter?,
    val inputDevices: SttInputDeviceAdapter
)
