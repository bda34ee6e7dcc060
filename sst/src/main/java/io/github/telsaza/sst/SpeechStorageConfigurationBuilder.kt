package io.github.telsaza.sst

import okio.Path

/**
 * Mutable builder for [SpeechStorageConfiguration].
 *
 * It starts from the values of the given source configuration.
 */
class SpeechStorageConfigurationBuilder(
    source: SpeechStorageConfiguration = SpeechStorageConfiguration(),
) {
    /** Directory used for audio recordings. */
    var recordingDirectory: Path = source.recordingDirectory

    /** Directory used for the viability cache. */
    var viabilityCacheDirectory: Path = source.viabilityCacheDirectory

    /**
     * Directory used for the backend benchmark cache.
     */
    var backendBenchmarkCacheDirectory: Path = source.backendBenchmarkCacheDirectory

    /** Model storage root. */
    var modelDirectory: Path = source.modelDirectory

    /** Builds an immutable storage configuration from the current builder values. */
    fun build(): SpeechStorageConfiguration = SpeechStorageConfiguration(
        recordingDirectory = recordingDirectory,
        viabilityCacheDirectory = viabilityCacheDirectory,
        backendBenchmarkCacheDirectory = backendBenchmarkCacheDirectory,
        modelDirectory = modelDirectory,
    )
}
