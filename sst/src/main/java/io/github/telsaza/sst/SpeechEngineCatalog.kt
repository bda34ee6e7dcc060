/*
 * Lists engine descriptors through a suspending call, wrapped in a SpeechOutcome.
 */
package io.github.telsaza.sst

/**
 * Catalog of available speech engine descriptors.
 */
interface SpeechEngineCatalog {
    suspend fun list(): SpeechOutcome<List<SpeechEngineDescriptor>>
}
