/*
 * Turns a whisper.cpp runtime-info JSON string into a WhisperRuntimeInfo. It parses the string
 * with the shared whisperCppNativeJson into NativeWhisperRuntimeInfo, then maps each backend name
 * through the string helpers, so unknown names become CPU.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttInferenceBackend

/** Decodes whisper.cpp runtime-info JSON into SST types. */
public object WhisperRuntimeInfoPayloadCodec {

    public fun decode(payload: String): WhisperRuntimeInfo {
        val native = whisperCppNativeJson.decodeFromString(NativeWhisperRuntimeInfo.serializer(), payload)
        // Compiled backends arrive comma-separated. Blank and unrecognised names are dropped and
        // duplicates collapse, so "cpu, ,CPU" gives {CPU}, and an empty result also becomes {CPU}.
        return WhisperRuntimeInfo(
            requestedBackend = native.requestedBackend.toBackend(),
            effectiveBackend = native.effectiveBackend.toBackend(),
            compiledBackends = native.compiledBackends
                .split(',')
                .mapNotNull { it.trim().takeIf(String::isNotEmpty)?.toBackendOrNull() }
                .toSet()
                .ifEmpty { setOf(SttInferenceBackend.CPU) },
            gpuDevice = native.gpuDevice,
            flashAttention = native.flashAttention,
            cpuFallbackAllowed = native.cpuFallbackAllowed,
            cpuFallbackUsed = native.cpuFallbackUsed,
            nativeBuildId = native.nativeBuildId,
        )
    }
}
