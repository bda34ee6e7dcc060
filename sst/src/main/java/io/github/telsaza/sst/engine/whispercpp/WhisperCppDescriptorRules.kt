/*
 * Checks whether a model descriptor fits the whisper.cpp runtime. Every rule always runs, so the
 * result carries each failed rule as a readable reason instead of stopping at the first one. The
 * adapter and the profile validator both call validate, and the adapter also uses ENGINE_ID as its
 * own id.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttArtifactRole
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttRuntimeBackend

internal object WhisperCppDescriptorRules {
    const val ENGINE_ID = "whispercpp"

    fun validate(descriptor: SttModelDescriptor): WhisperDescriptorValidation {
        val reasons = mutableListOf<String>()
        if (!descriptor.engineId.equals(ENGINE_ID, ignoreCase = true)) {
            reasons += "engineId must be '$ENGINE_ID'"
        }
        if (descriptor.capability.runtimeBackend != SttRuntimeBackend.WHISPER_CPP) {
            reasons += "runtimeBackend must be WHISPER_CPP"
        }
        if (descriptor.capability.decoderFamily != SttDecoderFamily.SEQ2SEQ) {
            reasons += "decoderFamily must be SEQ2SEQ for Whisper"
        }
        if (!descriptor.capability.inputSampleRates.contains(16000)) {
            reasons += "inputSampleRates must include 16000Hz"
        }
        if (descriptor.artifacts.none { it.required && it.role == SttArtifactRole.MODEL }) {
            reasons += "at least one required MODEL artifact is expected"
        }
        val modelUris = descriptor.artifacts
            .filter { it.required && it.role == SttArtifactRole.MODEL }
            .map { it.uri.lowercase() }
        // Only one required MODEL artifact needs a matching extension, and lowercasing lets
        // "model.GGUF" pass. With no required MODEL artifact, modelUris is empty and none() is
        // true, so this reason is added along with the one above.
        if (modelUris.none { it.endsWith(".gguf") || it.endsWith(".bin") }) {
            reasons += "Whisper model artifact should be .gguf or .bin"
        }
        return WhisperDescriptorValidation(ok = reasons.isEmpty(), reasons = reasons)
    }
}
