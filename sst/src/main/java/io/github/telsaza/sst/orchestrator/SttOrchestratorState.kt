package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.core.SttTranscriptionResult

/** Complete UI-facing state managed by the orchestrator. */
data class SttOrchestratorState(
    val capabilities: SttCapabilities,
    val deviceProfile: SttDeviceCapabilityProfile? = null,
    val models: List<SttModelOption> = emptyList(),
    val selectedModelId: String? = null,
    val setup: SttSetupUiState = SttSetupUiState(),
    val recording: SttRecordingUiState = SttRecordingUiState(),
    val selectedInputDeviceId: String? = null,
    val lastTranscription: String? = null,
    val lastTranscriptionResult: SttTranscriptionResult? = null,
    val preflightCache: Map<String, SttModelEligibilityResult> = emptyMap(),
    val modelRuntimeStateById: Map<String, SttModelRuntimeUiState> = emptyMap(),
    val error: SttUiError? = null,
    val lastRecordingPath: String? = null,
    val activeProfileId: String? = null
)
