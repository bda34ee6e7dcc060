/*
 * Describes, as serializable data, one inference backend and the platforms, artifact ids,
 * validation policy and minimum OS version it needs.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

/**
 * Only the backend is required; omitted fields leave empty sets, disabled, benchmark approval
 * required, a runtime that must be ready, and a null diagnostic.
 */
@Serializable
data class SttInferenceBackendCapability(
    val backend: SttInferenceBackend,
    val platforms: Set<SttInferencePlatform> = emptySet(),
    val requiredArtifactIds: Set<String> = emptySet(),
    val validationPolicy: SttBackendValidationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
    val defaultEnabled: Boolean = false,
    val minOsVersion: String? = null,
    val requiredRuntimeReady: Boolean = true,
    val diagnostic: String? = null
)
