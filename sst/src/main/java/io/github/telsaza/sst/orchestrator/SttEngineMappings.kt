/*
 * Translates the Whisper and Parakeet local-engine types into the engine-neutral types the
 * orchestrator works with. Setup progress flows through toEngineEvent, which copies the event
 * fields and maps the state through the matching toEngineState. Model options flow through
 * toEngineModel, which derives complexity and device target from the preset and gates readiness by
 * platform. The remaining helpers are a file-existence probe for Whisper models and a per-engine
 * rewrite of language hints. No state is shared, so the functions can be called in any order.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttModelDeviceTarget
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalModelOption
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalPreset
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalSetupEvent
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalSetupState
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetModelFamily
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalModelOption
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalPreset
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalSetupEvent
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalSetupState
import io.github.telsaza.sst.engine.whispercpp.whisperLocalModelDirectory

/**
 * Only the presence of the file is checked, not its size or contents; any exception from the
 * filesystem probe is treated the same as a missing file, giving NOT_DOWNLOADED instead of
 * propagating.
 */
internal fun whisperModelInstallState(fileName: String): SttModelRuntimeState {
    val modelPath = whisperLocalModelDirectory() / fileName
    return runCatching { PlatformSttOrchestratorFileSystem.default.exists(modelPath) }
        .getOrDefault(false)
        .let { if (it) SttModelRuntimeState.READY else SttModelRuntimeState.NOT_DOWNLOADED }
}

/**
 * Both engines map their presets to the same complexity scale, so Whisper and Parakeet options can
 * be compared on it.
 */
internal fun WhisperLocalPreset.toComplexity(): SttModelComplexity = when (this) {
    WhisperLocalPreset.FAST -> SttModelComplexity.TINY
    WhisperLocalPreset.BALANCED -> SttModelComplexity.BASE
    WhisperLocalPreset.ACCURATE -> SttModelComplexity.MEDIUM
}

/**
 * Whisper's FAST and BALANCED tiers are UNIVERSAL, whereas the same Parakeet tiers are MOBILE.
 */
internal fun WhisperLocalPreset.toDeviceTarget(): SttModelDeviceTarget = when (this) {
    WhisperLocalPreset.FAST,
    WhisperLocalPreset.BALANCED -> SttModelDeviceTarget.UNIVERSAL

    WhisperLocalPreset.ACCURATE -> SttModelDeviceTarget.DESKTOP
}

internal fun ParakeetLocalPreset.toComplexity(): SttModelComplexity = when (this) {
    ParakeetLocalPreset.FAST -> SttModelComplexity.TINY
    ParakeetLocalPreset.BALANCED -> SttModelComplexity.BASE
    ParakeetLocalPreset.ACCURATE -> SttModelComplexity.MEDIUM
}

internal fun ParakeetLocalPreset.toDeviceTarget(): SttModelDeviceTarget = when (this) {
    ParakeetLocalPreset.FAST,
    ParakeetLocalPreset.BALANCED -> SttModelDeviceTarget.MOBILE

    ParakeetLocalPreset.ACCURATE -> SttModelDeviceTarget.DESKTOP
}

/**
 * Flattens the option into its preset complexity, a flag that is true only for the QWEN3_ASR
 * family, its id and the platform, and passes them to the overload of the same name.
 */
internal fun parakeetMinFreeRamBytes(
    option: ParakeetLocalModelOption,
    platform: SttPlatformKind
): Long = parakeetMinFreeRamBytes(
    option.preset.toComplexity(),
    option.family == ParakeetModelFamily.QWEN3_ASR,
    option.id,
    platform
)

internal fun WhisperLocalSetupEvent.toEngineEvent(): SttEngineSetupEvent = SttEngineSetupEvent(
    state = state.toEngineState(),
    progressFraction = progressFraction,
    message = message,
    bytesDownloaded = bytesDownloaded,
    totalBytes = totalBytes,
    artifactId = artifactId
)

internal fun ParakeetLocalSetupEvent.toEngineEvent(): SttEngineSetupEvent = SttEngineSetupEvent(
    state = state.toEngineState(),
    progressFraction = progressFraction,
    message = message,
    bytesDownloaded = bytesDownloaded,
    totalBytes = totalBytes,
    artifactId = artifactId
)

/**
 * The when is exhaustive over the enum, so adding a Whisper setup state fails compilation until it
 * is mapped here.
 */
internal fun WhisperLocalSetupState.toEngineState(): SttEngineSetupState = when (this) {
    WhisperLocalSetupState.IDLE -> SttEngineSetupState.IDLE
    WhisperLocalSetupState.RESOLVING -> SttEngineSetupState.RESOLVING
    WhisperLocalSetupState.DOWNLOADING -> SttEngineSetupState.DOWNLOADING
    WhisperLocalSetupState.VERIFYING -> SttEngineSetupState.VERIFYING
    WhisperLocalSetupState.ACTIVATING -> SttEngineSetupState.ACTIVATING
    WhisperLocalSetupState.READY -> SttEngineSetupState.READY
    WhisperLocalSetupState.FAILED -> SttEngineSetupState.FAILED
}

internal fun ParakeetLocalSetupState.toEngineState(): SttEngineSetupState = when (this) {
    ParakeetLocalSetupState.IDLE -> SttEngineSetupState.IDLE
    ParakeetLocalSetupState.RESOLVING -> SttEngineSetupState.RESOLVING
    ParakeetLocalSetupState.DOWNLOADING -> SttEngineSetupState.DOWNLOADING
    ParakeetLocalSetupState.VERIFYING -> SttEngineSetupState.VERIFYING
    ParakeetLocalSetupState.ACTIVATING -> SttEngineSetupState.ACTIVATING
    ParakeetLocalSetupState.READY -> SttEngineSetupState.READY
    ParakeetLocalSetupState.FAILED -> SttEngineSetupState.FAILED
}

/**
 * Defaults give a not-downloaded model with CPU as the only active backend. The ACCURATE tier is
 * DISABLED on every platform except JVM, and its message names Android for ANDROID and iOS for any
 * other non-JVM platform. ABIs are listed only for Android.
 */
internal fun WhisperLocalModelOption.toEngineModel(
    platform: SttPlatformKind,
    installed: SttModelRuntimeState = SttModelRuntimeState.NOT_DOWNLOADED,
    backends: List<SttInferenceBackendCapability> = emptyList(),
    runtimeBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU)
): SttEngineModel = SttEngineModel(
    id = id,
    displayName = displayName,
    engineId = engineId,
    version = version,
    languageHint = languageHint,
    languages = languages,
    languageScope = languageScopeFor(languages),
    executionMode = executionMode,
    expectedSizeBytes = expectedSizeBytes,
    complexity = preset.toComplexity(),
    deviceTarget = preset.toDeviceTarget(),
    minFreeRamBytes = measuredMobileRamFloor(id, platform),
    requiredAbis = if (platform == SttPlatformKind.ANDROID) setOf("arm64-v8a", "x86_64") else emptySet(),
    installState = installed,
    readiness = if (platform != SttPlatformKind.JVM && preset == WhisperLocalPreset.ACCURATE) {
        SttEngineReadiness.DISABLED
    } else {
        SttEngineReadiness.READY
    },
    readinessReason = if (platform != SttPlatformKind.JVM && preset == WhisperLocalPreset.ACCURATE) {
        "This model tier is disabled on ${
            if (platform == SttPlatformKind.ANDROID) "Android" else "iOS"
        } for stability and memory safety."
    } else {
        null
    },
    inferenceBackendCapabilities = backends.ifEmpty {
        SttEngineModel(
            id = id,
            displayName = displayName,
            engineId = engineId,
            version = version
        ).inferenceBackendCapabilities
    },
    runtimeAvailableBackends = runtimeBackends
)

internal fun ParakeetLocalModelOption.toEngineModel(
    platform: SttPlatformKind,
    installed: SttModelRuntimeState = SttModelRuntimeState.NOT_DOWNLOADED,
    backends: List<SttInferenceBackendCapability> = emptyList(),
    runtimeBackends: Set<SttInferenceBackend> = setOf(SttInferenceBackend.CPU)
): SttEngineModel {
    val mobilePlatform = platform == SttPlatformKind.ANDROID || platform == SttPlatformKind.IOS
    // True for any family whose execution mode is not BATCH, not just the one named Nemotron.
    val nemotronStreaming = family.executionMode != SttExecutionMode.BATCH
    // Example: ACCURATE on ANDROID with a batch family gives DISABLED, while the same option on
    // JVM, or NEMOTRON_STREAMING on ANDROID, stays READY.
    val disabledForMobileMemory = mobilePlatform &&
        preset == ParakeetLocalPreset.ACCURATE &&
        family != ParakeetModelFamily.NEMOTRON_STREAMING
    return SttEngineModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        languageHint = languageHint,
        languages = languages,
        languageScope = languageScopeFor(languages),
        executionMode = family.executionMode,
        expectedSizeBytes = expectedSizeBytes,
        complexity = preset.toComplexity(),
        deviceTarget = if (mobilePlatform && nemotronStreaming) {
            SttModelDeviceTarget.UNIVERSAL
        } else {
            preset.toDeviceTarget()
        },
        estimatedRuntimeMultiplier = 0.0,
        minFreeRamBytes = parakeetMinFreeRamBytes(this, platform),
        minTotalRamBytes = if (!nemotronStreaming) {
            null
        } else {
            when (platform) {
                SttPlatformKind.ANDROID -> ANDROID_STREAMING_MIN_TOTAL_RAM_BYTES
                SttPlatformKind.IOS -> IOS_STREAMING_TOTAL_RAM_BYTES
                else -> null
            }
        },
        recommendedTotalRamBytes = if (!nemotronStreaming) {
            null
        } else {
            when (platform) {
                SttPlatformKind.ANDROID -> ANDROID_STREAMING_RECOMMENDED_TOTAL_RAM_BYTES
                SttPlatformKind.IOS -> IOS_STREAMING_TOTAL_RAM_BYTES
                else -> null
            }
        },
        blockOnLowRamDevice = nemotronStreaming && mobilePlatform,
        minFreeStorageBytes = if (mobilePlatform && nemotronStreaming) {
            MOBILE_STREAMING_HEADROOM_BYTES
        } else {
            null
        },
        requiredAbis = if (platform == SttPlatformKind.ANDROID) setOf("arm64-v8a", "x86_64") else emptySet(),
        installState = installed,
        readiness = if (disabledForMobileMemory) SttEngineReadiness.DISABLED else SttEngineReadiness.READY,
        readinessReason = if (disabledForMobileMemory) {
            "This desktop Parakeet tier is disabled on ${
                if (platform == SttPlatformKind.ANDROID) "Android" else "iOS"
            }; use the quantized mobile tier."
        } else {
            null
        },
        inferenceBackendCapabilities = backends.ifEmpty {
            SttEngineModel(
                id = id,
                displayName = displayName,
                engineId = engineId,
                version = version
            ).inferenceBackendCapabilities
        },
        availableArtifactIds = if (mobilePlatform) {
            setOf("model")
        } else {
            allArtifacts.map { artifact -> artifact.id }.toSet()
        },
        runtimeAvailableBackends = runtimeBackends
    )
}

/**
 * Declared ahead of the constants below, which use it.
 */
private const val BYTES_PER_GIB = 1024L * 1024L * 1024L

/**
 * Multiplying before dividing keeps the half-GiB exact: 11 × 1073741824 / 2 = 5905580032 bytes
 * (5.5 GiB).
 */
private const val ANDROID_STREAMING_MIN_TOTAL_RAM_BYTES = 11L * BYTES_PER_GIB / 2L

private const val ANDROID_STREAMING_RECOMMENDED_TOTAL_RAM_BYTES = 7L * BYTES_PER_GIB

private const val IOS_STREAMING_TOTAL_RAM_BYTES = 5L * BYTES_PER_GIB

/**
 * 512 MiB, 536870912 bytes.
 */
private const val MOBILE_STREAMING_HEADROOM_BYTES = 512L * 1024L * 1024L

/**
 * Rewrites a caller's language hint into the form the given engine takes. If the hint cannot be
 * normalized, it is returned unchanged, null included.
 */
internal fun decodeLanguageHint(
    engineId: String,
    languageHint: String?,
    executionMode: SttExecutionMode = SttExecutionMode.BATCH
): String? {
    val normalized = SttRecommendationPolicy.normalizeLanguageTag(languageHint) ?: return languageHint
    // Primary subtag only; a tag with no hyphen is returned whole.
    val base = normalized.substringBefore('-')
    return when (engineId) {
        // whisper.cpp expects its own codes for these languages
        "whispercpp" -> when (base) {
            "jv" -> "jw"
            "nb" -> "no"
            "fil" -> "tl"
            else -> base
        }

        else -> if (executionMode != SttExecutionMode.BATCH && normalized != "zh-Hant") normalized else base
    }
}
