/*
 * Describes one downloadable speech-recognition model: its identity, size and device requirements,
 * install and readiness state, and which inference backends it can use. Constructing it, including
 * through copy(), runs the init checks, so an instance that exists always has non-blank identity
 * fields and distinct backend capabilities.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttBackendValidationPolicy
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability

data class SpeechEngineModel(
    val id: String,
    val displayName: String,
    val engineId: String,
    val version: String,
    val languageHint: String? = null,
    val expectedSizeBytes: Long? = null,
    val complexity: SpeechModelComplexity = SpeechModelComplexity.UNKNOWN,
    val deviceTarget: SpeechModelDeviceTarget = SpeechModelDeviceTarget.UNKNOWN,
    val estimatedRuntimeMultiplier: Double? = null,
    val minFreeRamBytes: Long? = null,
    val requiredAbis: Set<String> = emptySet(),
    val languageScope: SpeechModelLanguageScope = SpeechModelLanguageScope.UNKNOWN,
    val installState: SpeechModelRuntimeState = SpeechModelRuntimeState.NOT_DOWNLOADED,
    val readiness: SpeechEngineReadiness = SpeechEngineReadiness.READY,
    val readinessReason: String? = null,
    val inferenceBackendCapabilities: List<SttInferenceBackendCapability> = listOf(
        SttInferenceBackendCapability(
            SttInferenceBackend.CPU,
            validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED,
            defaultEnabled = true,
        ),
    ),
    val availableArtifactIds: Set<String> = setOf("model"),
    val runtimeAvailableBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU),
    val minTotalRamBytes: Long? = null,
    val recommendedTotalRamBytes: Long? = null,
    val blockOnLowRamDevice: Boolean = false,
    val minFreeStorageBytes: Long? = null,
    val languages: Set<String> = emptySet(),
    val supportsStreaming: Boolean = false,
    val executionMode: SttExecutionMode = if (supportsStreaming) {
        // Defaults are evaluated in parameter order, so supportsStreaming is already known here.
        // For example, passing supportsStreaming = true without executionMode yields STREAMING.
        SttExecutionMode.STREAMING
    } else {
        SttExecutionMode.BATCH
    },
) {
    // Every failed require throws IllegalArgumentException with its message, and nothing is built.
    init {
        require(id.isNotBlank()) { "Speech engine model id must not be blank" }
        require(displayName.isNotBlank()) { "Speech engine model displayName must not be blank" }
        require(engineId.isNotBlank()) { "Speech engine model engineId must not be blank" }
        require(version.isNotBlank()) { "Speech engine model version must not be blank" }
        // Null means the size is unknown. Zero is accepted, and only negative values fail.
        require(expectedSizeBytes == null || expectedSizeBytes >= 0L) { "expectedSizeBytes must not be negative" }
        require(requiredAbis.all { it.isNotBlank() }) { "requiredAbis must not contain blank values" }
        // An explicitly empty set fails here, so overriding the default must still name at least
        // one non-blank artifact id.
        require(availableArtifactIds.isNotEmpty() && availableArtifactIds.all { it.isNotBlank() }) {
            "availableArtifactIds must contain at least one non-blank id"
        }
        // Backends are compared by count: two CPU entries give 1 distinct backend against a list
        // size of 2, which fails.
        require(inferenceBackendCapabilities.map { it.backend }.distinct().size == inferenceBackendCapabilities.size) {
            "inferenceBackendCapabilities must not contain duplicate backends"
        }
    }
}
