/*
 * Adapts a lambda into a SpeechEngineFactory that invokes it on every create() call. displayName
 * falls back to id when omitted.
 */
package io.github.telsaza.sst

class LambdaSpeechEngineFactory(
    override val id: String,
    override val displayName: String = id,
    private val factory: () -> SpeechEngine,
) : SpeechEngineFactory {
    override fun create(): SpeechEngine = factory()
}
