package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttValidationContext
import io.github.telsaza.sst.admission.SttValidationPipeline
import io.github.telsaza.sst.admission.SttValidationStatus
import io.github.telsaza.sst.core.SttArtifactRole
import io.github.telsaza.sst.core.SttArtifactShape
import io.github.telsaza.sst.core.SttArtifactSpec
import io.github.telsaza.sst.core.SttCapabilityProfile
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttRuntimeBackend

/**
 * Checks a chosen model option against a validation pipeline before activation by turning the
 * option into a model descriptor.
 */
class DefaultSttOrchestrator(
    private val modelValidationPipeline: SttValidationPipeline,
) : SttOrchestrator {
    /**
     * Returns normally when no validation result has FAIL status. Otherwise it throws
     * IllegalStateException through error(), so it must run before activation and the exception
     * halts it. Results with any other status never block activation.
     */
    private suspend fun validateModelBeforeActivation(selected: SttModelOption) {
        // Uses a default-constructed device profile when the state holds none, so validation
        // always runs.
        val deviceProfile = state.value.deviceProfile ?: SttDeviceCapabilityProfile()
        val validationContext = SttValidationContext(
            descriptor = descriptorForValidation(selected),
            deviceProfile = deviceProfile,
        )
        val validationResults = modelValidationPipeline.validate(validationContext)
        val failureIssues = validationResults
            .filter { it.status == SttValidationStatus.FAIL }
        if (failureIssues.isEmpty()) return

        // Joins every issue from every failing result as "code: message", leaving out ": message"
        // when the message is blank, and separates issues with "; ". For example, issue A1 with
        // "too big" and issue B2 with a blank message give "A1: too big; B2". Failing results with
        // no issues give an empty string, which is replaced by the fixed fallback text.
        val issueMessages = failureIssues
            .flatMap { it.issues }
            .joinToString("; ") { issue ->
                buildString {
                    append(issue.code)
                    if (issue.message.isNotBlank()) {
                        append(": ").append(issue.message)
                    }
                }
            }.ifBlank { "model failed validation" }
        error("Model validation failed for ${selected.displayName} (${selected.id}): $issueMessages")
    }

    /**
     * Builds the descriptor from the option alone. All capability fields except execution mode and
     * RAM are fixed: offline, no streaming or word timestamps, 16 kHz mono, custom backend,
     * decoder family OTHER.
     */
    private fun descriptorForValidation(selected: SttModelOption): SttModelDescriptor {
        // Models without listed artifacts are validated as a single "model" artifact.
        val artifactIds = selected.availableArtifactIds.ifEmpty { setOf("model") }
        // Each artifact id is also used as its file name and is marked required. Its role comes
        // from artifactRoleForId.
        val artifactSpecs = artifactIds.map { artifactId ->
            SttArtifactSpec(
                id = artifactId,
                role = artifactRoleForId(artifactId),
                fileName = artifactId,
                sha256 = "",
                sizeBytes = 0L,
                required = true,
            )
        }
        // Shape is MULTI_FILE only when there is more than one artifact spec. RAM is converted to
        // whole megabytes by integer division, so 1,572,864 bytes becomes 1.
        return SttModelDescriptor(
            engineId = selected.engineId,
            modelId = selected.id,
            version = selected.version,
            displayName = selected.displayName,
            languages = selected.languages.toList(),
            capabilities = SttCapabilityProfile(
                family = SttDecoderFamily.OTHER,
                executionMode = selected.executionMode,
                supportsStreaming = false,
                supportsOffline = true,
                supportsWordTimestamps = false,
                runtimeBackend = SttRuntimeBackend.CUSTOM,
                artifactShape = if (artifactSpecs.size > 1) {
                    SttArtifactShape.MULTI_FILE
                } else {
                    SttArtifactShape.SINGLE
                },
                supportedSampleRatesHz = listOf(16_000),
                supportedChannelLayouts = listOf("mono"),
                estimatedRamMb = (selected.requirement.minFreeRamBytes / (1024L * 1024L)).toInt(),
            ),
            artifacts = artifactSpecs,
        )
    }

    /**
     * Matching ignores case, so "Encoder" maps to ENCODER. Any unrecognized id becomes AUXILIARY.
     */
    private fun artifactRoleForId(id: String): SttArtifactRole =
        when (id.lowercase()) {
            "model" -> SttArtifactRole.MODEL
            "encoder" -> SttArtifactRole.ENCODER
            "decoder" -> SttArtifactRole.DECODER
            "joiner" -> SttArtifactRole.JOINER
            "tokens" -> SttArtifactRole.TOKENS
            "vocab" -> SttArtifactRole.VOCAB
            "config" -> SttArtifactRole.CONFIG
            else -> SttArtifactRole.AUXILIARY
        }
}
