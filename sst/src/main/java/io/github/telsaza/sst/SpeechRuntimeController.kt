package io.github.telsaza.sst

/**
 * Mutation interface for the runtime configuration.
 */
interface SpeechRuntimeController {
    /** Snapshot of the configuration currently active. */
    val current: SpeechRuntimeConfiguration

    /**
     * Applies an update to the runtime configuration.
     *
     * @param configure Callback that mutates the builder representing the desired configuration.
     * @return The outcome holding the resulting configuration.
     */
    suspend fun update(configure: (SpeechRuntimeConfigurationBuilder) -> Unit): SpeechOutcome<SpeechRuntimeConfiguration>
}
