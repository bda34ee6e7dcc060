/*
 * Recorder contract: start with a config, then stop with a String result or cancel; recording
 * state and input level stay readable.
 */
package io.github.telsaza.sst.audio.capture

interface SttAudioCaptureAdapter {
    val isRecording: Boolean
    val inputLevel: Float
    var audioProcessing: SttAudioProcessingConfig

    suspend fun start(config: SttAudioCaptureConfig): Result<Unit>
    suspend fun stop(): Result<String>
    suspend fun cancel(): Result<Unit>
}
