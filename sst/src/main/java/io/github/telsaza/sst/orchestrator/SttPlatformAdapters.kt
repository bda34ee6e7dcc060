/*
 * Groups the platform audio adapters; capture may be absent (nullable), input-device listing is
 * always present.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttAudioCaptureAdapter
import io.github.telsaza.sst.audio.capture.SttInputDeviceAdapter

data class SttPlatformAdapters(
    val audioCapture: SttAudioCaptureAdapter?,
    val inputDevices: SttInputDeviceAdapter
)
