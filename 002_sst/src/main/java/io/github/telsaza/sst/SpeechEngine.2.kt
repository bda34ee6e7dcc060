/*
 * Converts between the public Speech* setup-event, model, resolved-model and benchmark types and
 * their internal Stt* counterparts. Scalar fields are copied across one-to-one. Each enum is
 * mapped by constant name through valueOf, so a public and an internal enum must keep identical
 * constant names, or the conversion throws IllegalArgumentException at runtime. The model mapping
 * is the one asymmetric pair, because the public model carries a partial-results flag that is
 * derived rather than stored.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttModelDeviceTarget
import io.github.telsaza.sst.admission.SttModelLanguageScope
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.orchestrator.SttBackendSelectionSource
import io.github.telsaza.sst.orchestrator.SttBenchmarkResult
import io.github.telsaza.sst.orchestrator.SttEngineModel
import io.github.telsaza.sst.orchestrator.SttEngineResolvedModel
import io.github.telsaza.sst.orchestrator.SttEngineSetupEvent
import io.github.telsaza.sst.orchestrator.SttEngineSetupState

/**
 * The setup state is passed across by name, and progress, byte counts and artifact id are copied
 * unchanged; a public state with no internal twin fails when the conversion runs.
 */
private fun SpeechEngineSetupEvent.toInternal(): SttEngineSetupEvent =
    SttEngineSetupEvent(
        state = SttEngineSetupState.valueOf(state.name),
        progressFraction = progressFraction,
        message = message,
        bytesDownloaded = bytesDownloaded,
        totalBytes = totalBytes,
        artifactId = artifactId
    )

private fun SttEngineSetupEvent.toPublic(): SpeechEngineSetupEvent =
    SpeechEngineSetupEvent(
        state = SpeechEngineSetupState.valueOf(state.name),
        progressFraction = progressFraction,
        message = message,
        bytesDownloaded = bytesDownloaded,
        totalBytes = totalBytes,
        artifactId = artifactId
    )

/**
 * The public supportsPartialResults flag is not passed across; toPublic recomputes it from
 * executionMode, so only executionMode decides it after a round trip.
 */
private fun SpeechEngineModel.toInternal(): SttEngineModel =
    SttEngineModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        languageHint = languageHint,
        expectedSizeBytes = expectedSizeBytes,
        complexity = SttModelComplexity.valueOf(complexity.name),
        deviceTarget = SttModelDeviceTarget.valueOf(deviceTarget.name),
        estimatedRuntimeMultiplier = estimatedRuntimeMultiplier,
        minFreeRamBytes = minFreeRamBytes,
        minTotalRamBytes = minTotalRamBytes,
        recommendedTotalRamBytes = recommendedTotalRamBytes,
        blockOnLowRamDevice = blockOnLowRamDevice,
        minFreeStorageBytes = minFreeStorageBytes,
        requiredAbis = requiredAbis,
        languageScope = SttModelLanguageScope.valueOf(languageScope.name),
        languages = languages,
        executionMode = executionMode,
        installState = SttModelRuntimeState.valueOf(installState.name),
        readiness = SttEngineReadiness.valueOf(readiness.name),
        readinessReason = readinessReason,
        inferenceBackendCapabilities = inferenceBackendCapabilities,
        availableArtifactIds = availableArtifactIds,
        runtimeAvailableBackends = runtimeAvailableBackends
    )

/**
 * supportsPartialResults is derived, not copied: a BATCH execution mode gives false, and every
 * other mode gives true. Complexity, device target, language scope, install state and readiness
 * are each mapped by name, while the RAM, storage and ABI requirements are copied as they are.
 */
private fun SttEngineModel.toPublic(): SpeechEngineModel =
    SpeechEngineModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        languageHint = languageHint,
        expectedSizeBytes = expectedSizeBytes,
        complexity = SpeechModelComplexity.valueOf(complexity.name),
        deviceTarget = SpeechModelDeviceTarget.valueOf(deviceTarget.name),
        estimatedRuntimeMultiplier = estimatedRuntimeMultiplier,
        minFreeRamBytes = minFreeRamBytes,
        requiredAbis = requiredAbis,
        languageScope = SpeechModelLanguageScope.valueOf(languageScope.name),
        installState = SpeechModelRuntimeState.valueOf(installState.name),
        readiness = SpeechEngineReadiness.valueOf(readiness.name),
        readinessReason = readinessReason,
        inferenceBackendCapabilities = inferenceBackendCapabilities,
        availableArtifactIds = availableArtifactIds,
        runtimeAvailableBackends = runtimeAvailableBackends,
        minTotalRamBytes = minTotalRamBytes,
        recommendedTotalRamBytes = recommendedTotalRamBytes,
        blockOnLowRamDevice = blockOnLowRamDevice,
        minFreeStorageBytes = minFreeStorageBytes,
        languages = languages,
        supportsPartialResults = executionMode != SttExecutionMode.BATCH,
        executionMode = executionMode
    )

/**
 * The backend selection source is mapped by name; the selected backend, its reason and the local
 * model path are copied unchanged.
 */
private fun SpeechEngineResolvedModel.toInternal(): SttEngineResolvedModel =
    SttEngineResolvedModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        localModelPath = localModelPath,
        languageHint = languageHint,
        selectedInferenceBackend = selectedInferenceBackend,
        backendSelectionReason = backendSelectionReason,
        backendSelectionSource = SttBackendSelectionSource.valueOf(backendSelectionSource.name),
        executionMode = executionMode
    )

private fun SttEngineResolvedModel.toPublic(): SpeechEngineResolvedModel =
    SpeechEngineResolvedModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        localModelPath = localModelPath,
        languageHint = languageHint,
        selectedInferenceBackend = selectedInferenceBackend,
        backendSelectionReason = backendSelectionReason,
        backendSelectionSource = SpeechBackendSelectionSource.valueOf(backendSelectionSource.name),
        executionMode = executionMode
    )

private fun SpeechBenchmarkResult.toInternal(): SttBenchmarkResult =
    SttBenchmarkResult(
        backend = backend,
        latencyMs = latencyMs,
        realtimeFactor = realtimeFactor,
        peakMemoryBytes = peakMemoryBytes,
        stable = stable,
        approved = approved,
        failureReason = failureReason,
        measuredAtEpochMs = measuredAtEpochMs
    )

/**
 * Private entry point that delegates to toPublicBenchmark, so both use one field mapping.
 */
private fun SttBenchmarkResult.toPublic(): SpeechBenchmarkResult = toPublicBenchmark()

/**
 * Internal rather than private, so other files in the module can build public benchmark results;
 * no valueOf is involved, so this mapping cannot fail on an enum name.
 */
internal fun SttBenchmarkResult.toPublicBenchmark(): SpeechBenchmarkResult =
    SpeechBenchmarkResult(
        backend = backend,
        latencyMs = latencyMs,
        realtimeFactor = realtimeFactor,
        peakMemoryBytes = peakMemoryBytes,
        stable = stable,
        approved = approved,
        failureReason = failureReason,
        measuredAtEpochMs = measuredAtEpochMs
    )
