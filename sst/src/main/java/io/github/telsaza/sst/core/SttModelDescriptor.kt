/*
 * Serializable description of one speech-to-text model: engine, model and version identifiers,
 * languages, capabilities, artifacts, and optional backend (CPU by default) and runtime options.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
data class SttModelDescriptor(
    val engineId: String,
    val modelId: String,
    val version: String,
    val displayName: String,
    val languages: List<String>,
    val capability: SttCapabilityProfile,
    val artifacts: List<SttArtifactSpec>,
    val preferredInferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val runtimeOptions: Map<String, String> = emptyMap()
)
