/*
 * Holds one speech-to-text model entry as an immutable value: its identity and version, expected
 * download size, install and eligibility flags, and descriptive metadata. Most metadata fields
 * have defaults, so callers that know only the basics can still build one. The init block checks
 * the identity fields and the size when the object is constructed.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

/**
 * The isEligible and eligibilityReason flags are stored apart from the eligibility object, and
 * nothing here checks that they agree.
 */
data class SpeechModel(
    val id: String,
    val displayName: String,
    val engineId: String,
    val version: String,
    val expectedDownloadBytes: Long?,
    val isRecommended: Boolean,
    val isInstalled: Boolean,
    val isEligible: Boolean,
    val eligibilityReason: String?,
    val provider: String = "",
    val parameters: String? = null,
    val quantization: String? = null,
    val languageScope: SpeechModelLanguageScope = SpeechModelLanguageScope.UNKNOWN,
    val deviceTarget: SpeechModelDeviceTarget = SpeechModelDeviceTarget.UNKNOWN,
    val recommendation: SpeechModelRecommendation = SpeechModelRecommendation(),
    val runtime: SpeechModelRuntime = SpeechModelRuntime(),
    val eligibility: SpeechModelEligibility = SpeechModelEligibility(SpeechModelEligibilityStatus.ELIGIBLE_WITH_RISK),
    val engineReadiness: SpeechEngineReadiness = SpeechEngineReadiness.READY,
    val engineReadinessReason: String? = null,
    val backends: List<SpeechBackendCapability> = emptyList(),
    val selectedBackend: SttInferenceBackend? = null,
    val backendSelectionReason: String? = null,
    val languages: Set<String> = emptySet(),
    val supportsStreaming: Boolean = false,
) {
    /**
     * Because copy() also goes through the constructor, copying with a blank id or a negative size
     * throws IllegalArgumentException as well.
     */
    init {
        require(id.isNotBlank()) { "Speech model id must not be blank" }
        require(displayName.isNotBlank()) { "Speech model displayName must not be blank" }
        require(engineId.isNotBlank()) { "Speech model engineId must not be blank" }
        require(version.isNotBlank()) { "Speech model version must not be blank" }
        // Null means the download size is unknown, and 0 is accepted, so only values such as -1
        // are rejected.
        require(expectedDownloadBytes == null || expectedDownloadBytes >= 0L) {
            "expectedDownloadBytes must not be negative"
        }
    }
}
