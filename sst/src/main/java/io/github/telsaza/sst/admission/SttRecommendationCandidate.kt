/*
 * Groups one candidate's id, scope, requirement, readiness, runtime state and eligibility into a
 * single immutable value.
 */
package io.github.telsaza.sst.admission

import io.github.telsaza.sst.core.SttExecutionMode

data class SttRecommendationCandidate(
    val id: String,
    val languageScope: SttModelLanguageScope,
    val deviceTarget: SttModelDeviceTarget = SttModelDeviceTarget.UNKNOWN,
    val requirement: SttModelRequirementProfile,
    val engineReadiness: SttEngineReadiness,
    val runtimeState: SttModelRuntimeUiState,
    val eligibility: SttModelEligibilityResult,
    val languages: Set<String> = emptySet(),
    val executionMode: SttExecutionMode = SttExecutionMode.BATCH,
)
