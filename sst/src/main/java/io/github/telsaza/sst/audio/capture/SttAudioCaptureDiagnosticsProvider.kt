/*
 * Lets a capture implementation expose a point-in-time snapshot for diagnostics.
 */
package io.github.telsaza.sst.audio.capture

interface SttAudioCaptureDiagnosticsProvider {
    fun captureSnapshot(): SttAudioCaptureSnapshot
}
