/*
 * Carries what a backend choice depends on: engine, model and version, platform, device
 * fingerprint and declared backend capabilities.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability

/**
 * By default the request is AUTO, no artifact ids are known and only CPU counts as available at
 * runtime.
 */
data class SttBackendSelectionRequest(
    val engineId: String,
    val modelId: String,
    val version: String,
    val platform: SttPlatformKind,
    val deviceFingerprint: String,
    val requestedBackend: SttInferenceBackend = SttInferenceBackend.AUTO,
    val capabilities: List<SttInferenceBackendCapability>,
    val availableArtifactIds: Set<String> = emptySet(),
    val runtimeAvailableBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU)
)
