/*
 * Holds the result of resolving a model for an engine: its identity, local path, optional language
 * hint and the chosen inference backend with its reason and source. Left at their defaults, these
 * fields describe a CPU fallback in batch mode.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend

data class SttEngineResolvedModel(
    val id: String,
    val displayName: String,
    val engineId: String,
    val version: String,
    val localModelPath: String,
    val languageHint: String? = null,
    val selectedInferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val backendSelectionReason: String = "CPU fallback",
    val backendSelectionSource: SttBackendSelectionSource = SttBackendSelectionSource.FALLBACK,
    val executionMode: SttExecutionMode = SttExecutionMode.BATCH
)
