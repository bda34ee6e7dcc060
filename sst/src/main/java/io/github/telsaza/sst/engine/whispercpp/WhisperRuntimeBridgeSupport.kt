/*
 * Extension helpers that build lookup keys and whisper runtime settings from model descriptors and
 * transcription requests.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttTranscriptionRequest

/**
 * Returns the URI of the first required artifact whose role is MODEL, or null if none exists.
 */
public fun SttModelDescriptor.primaryModelArtifactPath(): String? =
    artifacts.firstOrNull { it.required && it.role.name == "MODEL" }?.uri

/**
 * Descriptors and requests use the same engineId::modelId::version format, so their keys compare
 * equal as plain strings, for example "whispercpp::whisper-tiny::v1".
 */
public fun SttModelDescriptor.key(): String = "$engineId::$modelId::$version"

public fun SttTranscriptionRequest.key(): String =
    "$engineId::$modelId::$version"

public fun SttModelDescriptor.whisperRuntimeOptions(): WhisperRuntimeOptions {
    val backend = preferredInferenceBackend
    // Only exact "true" or "false" text is honored. A missing key or any other text defaults to
    // true here and to false for benchmark_mode.
    val allowFallback = runtimeOptions["allow_cpu_fallback"]?.toBooleanStrictOrNull() ?: true
    val benchmarkMode = runtimeOptions["benchmark_mode"]?.toBooleanStrictOrNull() ?: false
    return WhisperRuntimeOptions.fromBackend(
        backend = backend,
        allowCpuFallback = allowFallback,
        benchmarkMode = benchmarkMode,
    )
}
