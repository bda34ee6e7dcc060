/*
 * Bridges runtime configuration to the owner. current is fetched from the owner on every read, and
 * update applies the builder lambda through the owner.
 */
package io.github.telsaza.sst

internal class DefaultSpeechRuntimeController(
    private val owner: DefaultSpeechToText,
) : SpeechRuntimeController {
    override val current: SpeechRuntimeConfiguration
        get() = owner.currentRuntimeConfiguration()

    override suspend fun update(
        configure: SpeechRuntimeConfigurationBuilder.() -> Unit,
    ): SpeechOutcome<SpeechRuntimeConfiguration> = owner.updateRuntime(configure)
}
