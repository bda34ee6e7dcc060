/*
 * Builds a SpeechEngineFactory from a lambda, with displayName defaulting to id.
 */
package io.github.telsaza.sst

fun speechEngineFactory(
    id: String,
    displayName: String = id,
    create: () -> SpeechEngine,
): SpeechEngineFactory = LambdaSpeechEngineFactory(id, displayName, create)
