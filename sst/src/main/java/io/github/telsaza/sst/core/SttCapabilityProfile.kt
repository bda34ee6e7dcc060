/*
 * Holds one model's capability profile as an immutable, serializable record: decoder family,
 * execution mode, runtime backend, artifact shape, accepted input sample rates and channel modes,
 * and estimated peak RAM.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

/**
 * Two fields have defaults, so kotlinx.serialization treats them as optional when decoding. A
 * profile without an inferenceBackends list gets a single CPU entry that is always allowed and
 * enabled by default.
 */
@Serializable
data class SttCapabilityProfile(
    val decoderFamily: SttDecoderFamily,
    val executionMode: SttExecutionMode,
    val supportsWordTimestamps: Boolean,
    val supportsLanguageAutoDetect: Boolean,
    val requiresVad: Boolean,
    val runtimeBackend: SttRuntimeBackend,
    val artifactShape: SttArtifactShape,
    val inputSampleRates: List<Int>,
    val inputChannelModes: List<String>,
    val estimatedPeakRamMb: Int,
    val recommendedDeviceClass: SttDeviceClass = SttDeviceClass.UNSPECIFIED,
    val inferenceBackends: List<SttInferenceBackendCapability> = listOf(
        SttInferenceBackendCapability(
            backend = SttInferenceBackend.CPU,
            validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED,
            defaultEnabled = true,
        )
    ),
)
