/*
 * Builds the orchestrator's adapter pair from the default audio-capture platform adapters; JvmName
 * fixes the Java-facing class name.
 */
@file:JvmName("SttPlatformAdaptersKt")

package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.createDefaultSttAudioCapturePlatformAdapters

fun createSttPlatformAdapters(): SttPlatformAdapters {
    // Both fields are copied unchanged, including a null capture adapter.
    val platformAdapters = createDefaultSttAudioCapturePlatformAdapters()
    return SttPlatformAdapters(
        audioCapture = platformAdapters.audioCapture,
        inputDevices = platformAdapters.inputDevices
    )
}
