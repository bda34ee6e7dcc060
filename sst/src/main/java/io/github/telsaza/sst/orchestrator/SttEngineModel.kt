package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttModelDeviceTarget
import io.github.telsaza.sst.admission.SttModelLanguageScope
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.core.SttBackendValidationPolicy
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability

/**
 * Describes one speech-to-text engine model together with its device and runtime requirements.
 */
data class SttEngineModel(
    val id: String,
    val displayName: String,
    val engineId: String,
    val version: String,
    val languageHint: String? = null,
    val expectedSizeBytes: Long? = null,
    val complexity: SttModelComplexity = SttModelComplexity.UNKNOWN,
    val deviceTarget: SttModelDeviceTarget = SttModelDeviceTarget.UNKNOWN,
    val estimatedRuntimeMultiplier: Double? = null,
    val minFreeRamBytes: Long? = null,
    val minTotalRamBytes: Long? = null,
    val recommendedTotalRamBytes: Long? = null,
    val blockOnLowRamDevice: Boolean = false,
    val minFreeStorageBytes: Long? = null,
    val requiredAbis: Set<String> = emptySet(),
    val languageScope: SttModelLanguageScope = SttModelLanguageScope.UNKNOWN,
    val installState: SttModelRuntimeState = SttModelRuntimeState.NOT_DOWNLOADED,
    val readiness: SttEngineReadiness = SttEngineReadiness.READY,
    val readinessReason: String? = null,
    val inferenceBackendCapabilities: List<SttInferenceBackendCapability> = listOf(
        SttInferenceBackendCapability(
            backend = SttInferenceBackend.CPU,
            validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED,
            defaultEnabled = true,
        ),
    ),
    val availableArtifactIds: Set<String> = setOf("model"),
    val runtimeAvailableBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU),
    val languages: Set<String> = emptySet(),
    val executionMode: SttExecutionMode = SttExecutionMode.BATCH,
)
