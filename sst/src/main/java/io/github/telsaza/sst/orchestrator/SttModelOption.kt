/*
 * Holds one speech-to-text model choice as an immutable value. It bundles the model's identity,
 * language and device descriptors, resource requirements, engine readiness, recommendation,
 * runtime UI state, eligibility verdict and inference backend selection. Being a data class, it is
 * changed through copy, and two options are equal only when every field matches.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelDeviceTarget
import io.github.telsaza.sst.admission.SttModelEligibilityReason
import io.github.telsaza.sst.admission.SttModelEligibilityReasonCode
import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelLanguageScope
import io.github.telsaza.sst.admission.SttModelRecommendation
import io.github.telsaza.sst.admission.SttModelRequirementProfile
import io.github.telsaza.sst.admission.SttModelRuntimeUiState
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability

/**
 * Only id, displayName, engineId and version must be given. Until an eligibility result is
 * supplied, the option reads as ELIGIBLE_WITH_RISK with a single UNKNOWN_DEVICE_PROFILE reason, so
 * it is neither cleanly eligible nor rejected. The backend defaults to CPU, with source FALLBACK
 * and reason "CPU fallback". These three backend fields are independent, so a copy that changes
 * only selectedInferenceBackend keeps the old reason and source.
 */
data class SttModelOption(
    val id: String,
    val displayName: String,
    val engineId: String,
    val version: String,
    val provider: String = "",
    val parameters: String? = null,
    val quantization: String? = null,
    val languageHint: String? = null,
    val languageScope: SttModelLanguageScope = SttModelLanguageScope.UNKNOWN,
    val deviceTarget: SttModelDeviceTarget = SttModelDeviceTarget.UNKNOWN,
    val requirement: SttModelRequirementProfile = SttModelRequirementProfile(),
    val engineReadiness: SttEngineReadiness = SttEngineReadiness.READY,
    val engineReadinessReason: String? = null,
    val recommendation: SttModelRecommendation = SttModelRecommendation(),
    val runtimeState: SttModelRuntimeUiState = SttModelRuntimeUiState(),
    val eligibility: SttModelEligibilityResult = SttModelEligibilityResult(
        status = SttModelEligibilityStatus.ELIGIBLE_WITH_RISK,
        reasons = listOf(
            SttModelEligibilityReason(
                code = SttModelEligibilityReasonCode.UNKNOWN_DEVICE_PROFILE,
                detail = "Eligibility not evaluated yet."
            )
        )
    ),
    val inferenceBackendCapabilities: List<SttInferenceBackendCapability> = emptyList(),
    val selectedInferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    val backendSelectionReason: String = "CPU fallback",
    val backendSelectionSource: SttBackendSelectionSource = SttBackendSelectionSource.FALLBACK,
    val availableArtifactIds: Set<String> = emptySet(),
    val languages: Set<String> = emptySet(),
    val executionMode: SttExecutionMode = SttExecutionMode.BATCH
)
