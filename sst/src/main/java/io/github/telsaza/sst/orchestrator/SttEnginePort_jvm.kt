/*
 * Provides the JVM side of the speech-to-text orchestrator: creating the engine port, probing
 * whether the Whisper native library loads, computing a benchmark realtime factor, and listing
 * which inference backends the desktop Whisper.cpp and Parakeet engines declare. The Parakeet
 * helpers all work against the directory returned by parakeetLocalModelDirectory. Install state
 * checks that every declared artifact file exists there, and resolution maps each artifact kind to
 * its path under that directory. The deletion helper decides which of a model's paths may be
 * removed while other installed tracks still use them. Nothing here holds mutable state, so the
 * functions can be called in any order.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.core.SttBackendValidationPolicy
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability
import io.github.telsaza.sst.core.SttInferencePlatform
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetArtifactKind
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalModelOption
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalResolvedModel
import io.github.telsaza.sst.engine.parakeetonnx.parakeetLocalModelDirectory
import io.github.telsaza.sst.engine.whispercpp.WhisperJvmPlatformFactory
import io.ktor.client.HttpClient
import okio.FileSystem

/**
 * Every call builds a new CompositeJvmEnginePort and passes the optional HTTP client factory
 * through unchanged.
 */
internal fun createSttEnginePort(
    httpClientFactory: (() -> HttpClient)?,
): SttEnginePort = CompositeJvmEnginePort(httpClientFactory)

/**
 * runCatching catches any Throwable, including linkage errors, from either creating the loader or
 * loading it, and reports it as false. The result is true only when both steps complete, and each
 * call runs the probe again.
 */
public fun isWhisperNativeLoadable(): Boolean =
    runCatching { WhisperJvmPlatformFactory.createNativeLoader().ensureLoaded() }.isSuccess

/**
 * Both inputs are clamped to at least 1, so a zero or negative duration never divides by zero. For
 * example, 500 ms latency on 2000 ms of audio gives 0.25, and 500 ms latency with a 0 ms duration
 * gives 500.0. Values below 1 mean transcription ran faster than the audio's length.
 */
public fun sttBenchmarkRealtimeFactor(
    latencyMs: Long,
    audioDurationMs: Long,
): Double = latencyMs.coerceAtLeast(1).toDouble() / audioDurationMs.coerceAtLeast(1).toDouble()

/**
 * Pure function: builds the desktop Whisper.cpp backend capability list
 * without instantiating any native SDK.
 */
internal fun desktopWhisperBackendCapabilities(): List<SttInferenceBackendCapability> = listOf(
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.CPU,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED,
        requiredRuntimeReady = true,
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.METAL,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "Whisper.cpp desktop Metal requires a native Metal-enabled build and benchmark approval.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.CORE_ML,
        platforms = setOf(SttInferencePlatform.JVM),
        requiredArtifactIds = setOf("coreml_encoder"),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "Core ML requires converted artifacts and a runtime bridge that can load them.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.CUDA,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "CUDA requires a CUDA-enabled native runtime and per-model benchmark approval.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.VULKAN,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "Vulkan requires a Vulkan-enabled native runtime and per-model benchmark approval.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.OPENVINO,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "OpenVINO is expected to be used by ONNX/Sherpa-style engines when implemented.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.DIRECT_ML,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "DirectML is Windows-only and expected to be used by ONNX-style engines when implemented.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.ROCM,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "ROCm requires runtime support and per-model benchmark approval.",
    ),
)

/**
 * Unlike the Whisper.cpp list, this one declares no Core ML, Vulkan or ROCm entries. CPU is the
 * only backend allowed without benchmark approval.
 */
internal fun desktopParakeetBackendCapabilities(): List<SttInferenceBackendCapability> = listOf(
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.CPU,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED,
        requiredRuntimeReady = true,
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.METAL,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "Parakeet desktop Metal requires a Metal-enabled ONNX Runtime build.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.CUDA,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "CUDA requires a CUDA-enabled ONNX Runtime.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.OPENVINO,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "OpenVINO requires an Intel processor or GPU acceleration.",
    ),
    SttInferenceBackendCapability(
        backend = SttInferenceBackend.DIRECT_ML,
        platforms = setOf(SttInferencePlatform.JVM),
        validationPolicy = SttBackendValidationPolicy.REQUIRES_BENCHMARK_APPROVAL,
        requiredRuntimeReady = true,
        diagnostic = "DirectML is Windows-only for graphic cards acceleration.",
    ),
)

/**
 * Pure deletion-gate helper that does not touch the filesystem itself.
 *
 * [target] is the path list being deleted; [others] is the list of OTHER
 * tracks' path lists; [exists] reports whether a path is present. A target
 * path is spared from deletion if another track whose paths all exist (an
 * installed track) still references it. A track with any absent path does
 * not protect its references. A path referenced by no installed track is
 * deleted.
 */
public fun parakeetArtifactsToDelete(
    target: List<String>,
    others: List<List<String>>,
    exists: (String) -> Boolean,
): List<String> {
    // Only tracks whose every path exists contribute protection, and collecting them into a set
    // makes each membership check cheap. For example, with target [a, b] and others [[a, c], [b,
    // d]] where d is absent, the needed set is {a, c}, so only b is returned.
    val pathsStillNeeded = others
        .filter { tracks -> tracks.all { exists(it) } }
        .flatMap { it }
        .toSet()
    // The target's order and any duplicates are kept. When others is empty, or no other track is
    // fully installed, the whole target list is returned.
    return target.filter { it !in pathsStillNeeded }
}

/**
 * READY iff every artifact of [option] is present on disk under the model
 * directory. Presence-only — no digest check. A missing file, or a presence
 * check that fails, leaves the model NOT_DOWNLOADED.
 */
internal fun parakeetModelInstallState(option: ParakeetLocalModelOption): SttModelRuntimeState {
    // This is the same directory that parakeetResolvedModel resolves against, so a READY state
    // means the resolved paths point at files that were present when checked.
    val dir = parakeetLocalModelDirectory()
    // all() stops at the first missing file. It returns true for an option that declares no
    // artifacts, so such an option reads READY. Any exception thrown by the existence check counts
    // as absent.
    val allPresent = option.allArtifacts.all { artifact ->
        runCatching { FileSystem.SYSTEM.exists(dir.resolve(artifact.fileName)) }.getOrDefault(false)
    }
    return if (allPresent) SttModelRuntimeState.READY else SttModelRuntimeState.NOT_DOWNLOADED
}

/**
 * Resolves the Parakeet on-disk paths under [parakeetLocalModelDirectory] by
 * artifact kind. Encoder and decoder are required; joiner, tokens and
 * conv frontend are optional. The tokenizer directory is the parent directory
 * of the TOKENIZER artifact, or null when the option declares none.
 */
internal fun parakeetResolvedModel(
    model: SttEngineResolvedModel,
    option: ParakeetLocalModelOption,
): ParakeetLocalResolvedModel {
    // The paths are only built here, not checked for existence, so a model that is not downloaded
    // still resolves to paths that may not exist.
    val dir = parakeetLocalModelDirectory()
    // Resolves the kind's path under dir, or null when the option declares
    // no artifact of that kind.
    fun pathOf(kind: ParakeetArtifactKind): String? =
        option.allArtifacts.firstOrNull { it.kind == kind }?.let { dir.resolve(it.fileName).toString() }
    // requireNotNull throws IllegalArgumentException with the option id when the option has no
    // encoder or decoder artifact. The tokenizer directory is the parent of the resolved tokenizer
    // file, so a fileName of tok/vocab.json yields the tok subdirectory under dir. When several
    // artifacts share a kind, only the first one declared is used.
    return ParakeetLocalResolvedModel(
        id = model.id,
        displayName = model.displayName,
        preset = option.preset,
        engineId = model.engineId,
        version = model.version,
        encoderPath = requireNotNull(pathOf(ParakeetArtifactKind.ENCODER)) {
            "${option.id} declares no encoder artifact"
        },
        decoderPath = requireNotNull(pathOf(ParakeetArtifactKind.DECODER)) {
            "${option.id} declares no decoder artifact"
        },
        joinerPath = pathOf(ParakeetArtifactKind.JOINER),
        tokensPath = pathOf(ParakeetArtifactKind.TOKENS),
        convFrontendPath = pathOf(ParakeetArtifactKind.CONV_FRONTEND),
        tokenizerDirectoryPath = option.allArtifacts
            .firstOrNull { it.kind == ParakeetArtifactKind.TOKENIZER }
            ?.let { dir.resolve(it.fileName).parent?.toString() },
        family = option.family,
        languageHint = model.languageHint,
        executionMode = model.executionMode,
        selectedInferenceBackend = model.selectedInferenceBackend,
    )
}
