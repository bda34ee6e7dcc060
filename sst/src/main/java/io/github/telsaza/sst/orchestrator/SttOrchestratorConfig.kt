/*
 * Holds the settings an orchestrator is built from: where recordings and two caches go, the PCM
 * capture format, and optional hooks for text transforms, output, profile, feedback and VAD. The
 * three default directories sit side by side under an "stt" folder in the default download
 * directory. Every check runs at construction, so a bad value fails there and never reaches
 * capture.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttAudioProcessingConfig
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttStoragePaths
import io.github.telsaza.sst.core.SttTextTransform
import okio.Path

data class SttOrchestratorConfig(
    val recordingDirectory: Path =
        SttStoragePaths.defaultDownloadDirectory()
            .resolve("stt")
            .resolve("recordings"),
    val viabilityCacheDirectory: Path =
        SttStoragePaths.defaultDownloadDirectory()
            .resolve("stt")
            .resolve("viability"),
    val backendBenchmarkCacheDirectory: Path =
        SttStoragePaths.defaultDownloadDirectory()
            .resolve("stt")
            .resolve("backend-benchmarks"),
    val audioProcessing: SttAudioProcessingConfig = SttAudioProcessingConfig(),
    val captureSampleRateHz: Int = 16000,
    val captureChannels: Int = 1,
    val captureBitsPerSample: Int = 16,
    val preferInMemoryPcm: Boolean = false,
    val textTransforms: List<SttTextTransform> = emptyList(),
    val outputSink: SttOutputSink? = null,
    val activeProfile: SttDictationProfile? = null,
    val feedbackPlayer: SttFeedbackPlayer? = null,
    val vad: SttVadConfig? = null,
) {
    /**
     * Each failed require throws IllegalArgumentException with the given message, and the first
     * failure stops the rest.
     */
    init {
        // The range includes both ends, so 8000 and 192000 pass, while 7999 fails.
        require(captureSampleRateHz in 8_000..192_000) {
            "captureSampleRateHz must be between 8,000 and 192,000"
        }
        // Only mono or stereo is accepted, so 0 or 6 channels fail.
        require(captureChannels in 1..2) {
            "captureChannels must be 1 or 2"
        }
        // Only these three sizes are accepted, so 8-bit capture fails.
        require(captureBitsPerSample in setOf(16, 24, 32)) {
            "captureBitsPerSample must be 16, 24, or 32"
        }
        // The check works on the path's text, so a path that prints as empty or only whitespace is
        // rejected.
        require(recordingDirectory.toString().isNotBlank()) {
            "recordingDirectory must not be blank"
        }
        require(viabilityCacheDirectory.toString().isNotBlank()) {
            "viabilityCacheDirectory must not be blank"
        }
        require(backendBenchmarkCacheDirectory.toString().isNotBlank()) {
            "backendBenchmarkCacheDirectory must not be blank"
        }
    }
}
