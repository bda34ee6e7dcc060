/*
 * Describes a speech model after it has been resolved to a local file, along with the concrete
 * inference backend chosen for it and the reason and source of that choice. The constructor
 * rejects blank identifying fields and an AUTO backend, so any instance can be used as it is.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend

data class SpeechEngineResolvedModel(
    val id: String,
    val displayName: String,
    val engineId: String,
    val version: String,
    val localModelPath: String,
    val languageHint: String? = null,
    val selectedInferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val backendSelectionReason: String = "CPU fallback",
    val backendSelectionSource: SpeechBackendSelectionSource = SpeechBackendSelectionSource.FALLBACK,
    val executionMode: SttExecutionMode = SttExecutionMode.BATCH,
) {
    init {
        require(id.isNotBlank()) { "Speech engine resolved model id must not be blank" }
        require(displayName.isNotBlank()) { "Speech engine resolved model displayName must not be blank" }
        require(engineId.isNotBlank()) { "Speech engine resolved model engineId must not be blank" }
        require(version.isNotBlank()) { "Speech engine resolved model version must not be blank" }
        require(localModelPath.isNotBlank()) { "Speech engine resolved model localModelPath must not be blank" }
        // AUTO has to be resolved into a concrete backend before this point; if nothing is given,
        // the defaults are CPU with a fallback reason and source.
        require(selectedInferenceBackend != SttInferenceBackend.AUTO) {
            "selectedInferenceBackend must be a concrete backend"
        }
    }
}
