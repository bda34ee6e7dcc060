package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttArtifactShape
import io.github.telsaza.sst.core.SttCapabilityProfile
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttDeviceClass
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttRuntimeBackend

/**
 * Baseline capability profile for a low mobile tier.
 */
@Deprecated("Unused; scheduled for removal in the next major version.")
public object WhisperCppTierDefaults {
    /**
     * A batch, whole-file, mono-only profile for a low mobile tier.
     *
     * @param estimatedPeakRamMb peak runtime RAM the chosen model is expected to need on the device.
     */
    public fun mobileTierAProfile(estimatedPeakRamMb: Int = 768): SttCapabilityProfile = SttCapabilityProfile(
        decoderFamily = SttDecoderFamily.SEQ2SEQ,
        executionMode = SttExecutionMode.BATCH,
        supportsWordTimestamps = true,
        supportsLanguageAutoDetect = true,
        requiresVad = false,
        runtimeBackend = SttRuntimeBackend.WHISPER_CPP,
        artifactShape = SttArtifactShape.SINGLE,
        inputSampleRates = listOf(16_000),
        inputChannelModes = listOf("mono"),
        estimatedPeakRamMb = estimatedPeakRamMb,
        recommendedDeviceClass = SttDeviceClass.MOBILE_TIER_A,
    )
}
