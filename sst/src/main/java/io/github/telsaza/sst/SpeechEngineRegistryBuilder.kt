/*
 * Collects speech engine factories keyed by id, starting with the bundled factory, until build
 * returns them as a list. Ids and display names must not be blank, and ids must be unique.
 */
package io.github.telsaza.sst

class SpeechEngineRegistryBuilder internal constructor(
    private val bundledFactory: SpeechEngineFactory
) {
    /**
     * Keeps insertion order, so build lists the bundled factory first; replace keeps an id's
     * position.
     */
    private val factories = linkedMapOf<String, RegisteredSpeechEngineFactory>(
        bundledFactory.id to RegisteredSpeechEngineFactory(bundledFactory, bundled = true)
    )

    fun add(factory: SpeechEngineFactory) {
        factory.validate()
        require(factory.id !in factories) { "Duplicate speech engine id: ${factory.id}" }
        factories[factory.id] = RegisteredSpeechEngineFactory(factory, bundled = false)
    }

    fun replace(engineId: String, factory: SpeechEngineFactory) {
        require(engineId.isNotBlank()) { "engineId must not be blank" }
        require(engineId in factories) { "Unknown speech engine id: $engineId" }
        factory.validate()
        // Replacing even the bundled id marks that entry as not bundled.
        require(factory.id == engineId) { "Replacement factory id must match $engineId" }
        factories[engineId] = RegisteredSpeechEngineFactory(factory, bundled = false)
    }

    fun remove(engineId: String) {
        require(engineId.isNotBlank()) { "engineId must not be blank" }
        require(engineId in factories) { "Unknown speech engine id: $engineId" }
        factories.remove(engineId)
    }

    fun clear() {
        // This also drops the bundled factory, so build can return an empty list.
        factories.clear()
    }

    internal fun build(): List<RegisteredSpeechEngineFactory> =
        factories.values.toList()

    private fun SpeechEngineFactory.validate() {
        require(id.isNotBlank()) { "Speech engine id must not be blank" }
        require(displayName.isNotBlank()) { "Speech engine displayName must not be blank" }
    }
}
