/*
 * Exposes the owner's engine catalog through SpeechEngineCatalog, querying the owner on every list
 * call.
 */
package io.github.telsaza.sst

internal class DefaultSpeechEngineCatalog(
    private val owner: DefaultSpeechToText,
) : SpeechEngineCatalog {
    override suspend fun list(): SpeechOutcome<List<SpeechEngineDescriptor>> = owner.engineCatalog()
}
