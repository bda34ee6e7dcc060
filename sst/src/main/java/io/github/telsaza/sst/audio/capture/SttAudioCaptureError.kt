/*
 * Closed set of capture failures: missing permission, already or not recording, or a platform
 * failure carrying a message.
 */
package io.github.telsaza.sst.audio.capture

sealed interface SttAudioCaptureError {
    data object MissingPermission : SttAudioCaptureError
    data object AlreadyRecording : SttAudioCaptureError
    data object NotRecording : SttAudioCaptureError
    data class PlatformFailure(val message: String) : SttAudioCaptureError
}
