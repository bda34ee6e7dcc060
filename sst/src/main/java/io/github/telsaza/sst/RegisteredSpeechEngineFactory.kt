/*
 * Pairs a speech engine factory with a flag saying whether it is bundled.
 */
package io.github.telsaza.sst

data class RegisteredSpeechEngineFactory(
    val factory: SpeechEngineFactory,
    val bundled: Boolean,
)
