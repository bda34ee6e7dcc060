/*
 * Describes where the runtime stores recordings, viability cache data, benchmark cache data and
 * models. The first three default to sibling folders under "stt" in the default download
 * directory, and the model root defaults to the model storage default. Paths are validated when
 * the object is built.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttModelStorage
import io.github.telsaza.sst.core.SttStoragePaths
import okio.Path

/**
 * Storage locations used by the speech-to-text runtime.
 *
 *  - [recordingDirectory] stores audio recordings.
 *  - [viabilityCacheDirectory] stores viability cache data.
 *  - [backendBenchmarkCacheDirectory] stores backend benchmark cache data.
 *  - [modelDirectory] points to the model storage root.
 */
data class SpeechStorageConfiguration(
    val recordingDirectory: Path = SttStoragePaths.defaultDownloadDirectory()
        .resolve("stt").resolve("recordings"),
    val viabilityCacheDirectory: Path = SttStoragePaths.defaultDownloadDirectory()
        .resolve("stt").resolve("viability"),
    val backendBenchmarkCacheDirectory: Path = SttStoragePaths.defaultDownloadDirectory()
        .resolve("stt").resolve("backend-benchmarks"),
    val modelDirectory: Path = SttModelStorage.defaultDirectory(),
) {
    /**
     * These checks run on construction and `copy()`. modelDirectory is not checked.
     */
    init {
        // Blankness is judged on the path's string form.
        require(recordingDirectory.toString().isNotBlank()) { "recordingDirectory must not be blank" }
        require(viabilityCacheDirectory.toString().isNotBlank()) { "viabilityCacheDirectory must not be blank" }
        require(backendBenchmarkCacheDirectory.toString().isNotBlank()) {
            "backendBenchmarkCacheDirectory must not be blank"
        }
    }
}
