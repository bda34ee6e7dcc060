/*
 * Defines the contract for a speech-to-text engine: capability checks, model listing, model
 * preparation, file and PCM transcription, benchmarking and model lifecycle. Callers first turn a
 * model id into a SpeechEngineResolvedModel through prepare, then pass that object to every
 * transcription and benchmark call. Optional capabilities have defaults that report themselves
 * unsupported rather than throw. Result-returning defaults fail with
 * UnsupportedOperationException, and streaming defaults emit a single Failed event with
 * UNSUPPORTED_CAPABILITY.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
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

interface SpeechEngine {
    fun isSupported(): Boolean

    suspend fun listModels(): List<SpeechEngineModel>

    /**
     * Produces the resolved model that the model-taking methods require, reporting setup progress
     * through the suspending onProgress callback; the backend defaults to CPU.
     */
    suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
        onProgress: suspend (SpeechEngineSetupEvent) -> Unit,
    ): Result<SpeechEngineResolvedModel>

    suspend fun transcribe(
        model: SpeechEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<SttTranscriptionResult>

    /**
     * Returns false by default, which matches the default transcribePcm, since that always returns
     * a failure.
     */
    fun supportsInMemoryPcm(
        model: SpeechEngineResolvedModel,
    ): Boolean = false

    suspend fun transcribePcm(
        model: SpeechEngineResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<SttTranscriptionResult> = Result.failure(
        UnsupportedOperationException("In-memory PCM transcription is not supported by this speech engine"),
    )

    /**
     * The default returns a flow that emits exactly one Failed event and completes without reading
     * chunks, so callers must inspect events instead of catching exceptions.
     */
    fun transcribePcmStreaming(
        model: SpeechEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Flow<SttTranscriptionEvent> = flowOf(
        SttTranscriptionEvent.Failed(
            error = SttError(
                code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                message = "This speech engine does not support live PCM streaming.",
                recoveryAction = "Use file transcription or a native streaming engine.",
            ),
        ),
    )

    fun transcribeStreaming(
        model: SpeechEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Flow<SttTranscriptionEvent> = flowOf(
        SttTranscriptionEvent.Failed(
            error = SttError(
                code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                message = "This speech engine does not support streaming file transcription.",
                recoveryAction = "Use file transcription or a native streaming engine.",
            ),
        ),
    )

    suspend fun benchmark(
        model: SpeechEngineResolvedModel,
        backend: SttInferenceBackend,
        sampleAudioPath: String,
    ): Result<SpeechBenchmarkResult> = Result.failure(
        UnsupportedOperationException("Benchmarking is not supported by this speech engine"),
    )

    /**
     * Unloading defaults to success, so it can be called on any engine, while deleteModel below
     * defaults to failure.
     */
    suspend fun unloadModel(modelId: String): Result<Unit> =
        Result.success(Unit)

    suspend fun deleteModel(modelId: String): Result<Unit> =
        Result.failure(
            UnsupportedOperationException("Model deletion is not supported by this speech engine"),
        )

    /**
     * Does nothing by default.
     */
    fun close() {
    }
}

/*
 * Converts between the public Speech* setup-event, model, resolved-model and benchmark types and
 * their internal Stt* counterparts. Scalar fields are copied across one-to-one. Each enum is
 * mapped by constant name through valueOf, so a public and an internal enum must keep identical
 * constant names, or the conversion throws IllegalArgumentException at runtime. The model mapping
 * is the one asymmetric pair, because the public model carries a partial-results flag that is
 * derived rather than stored.
 */
/**
 * The setup state is passed across by name, and progress, byte counts and artifact id are copied
 * unchanged; a public state with no internal twin fails when the conversion runs.
 */
internal fun SpeechEngineSetupEvent.toInternal(): SttEngineSetupEvent =
    SttEngineSetupEvent(
        state = SttEngineSetupState.valueOf(state.name),
        progressFraction = progressFraction,
        message = message,
        bytesDownloaded = bytesDownloaded,
        totalBytes = totalBytes,
        artifactId = artifactId
    )

internal fun SttEngineSetupEvent.toPublic(): SpeechEngineSetupEvent =
    SpeechEngineSetupEvent(
        state = SpeechEngineSetupState.valueOf(state.name),
        progressFraction = progressFraction,
        message = message,
        bytesDownloaded = bytesDownloaded,
        totalBytes = totalBytes,
        artifactId = artifactId
    )

/**
 * The public supportsStreaming flag is not passed across; toPublic recomputes it from
 * executionMode, so only executionMode decides it after a round trip.
 */
internal fun SpeechEngineModel.toInternal(): SttEngineModel =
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
 * supportsStreaming is derived, not copied: a BATCH execution mode gives false, and every
 * other mode gives true. Complexity, device target, language scope, install state and readiness
 * are each mapped by name, while the RAM, storage and ABI requirements are copied as they are.
 */
internal fun SttEngineModel.toPublic(): SpeechEngineModel =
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
        supportsStreaming = executionMode != SttExecutionMode.BATCH,
        executionMode = executionMode
    )

/**
 * The backend selection source is mapped by name; the selected backend, its reason and the local
 * model path are copied unchanged.
 */
internal fun SpeechEngineResolvedModel.toInternal(): SttEngineResolvedModel =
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

internal fun SttEngineResolvedModel.toPublic(): SpeechEngineResolvedModel =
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

internal fun SpeechBenchmarkResult.toInternal(): SttBenchmarkResult =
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
 * Entry point that delegates to toPublicBenchmark, so both use one field mapping.
 */
internal fun SttBenchmarkResult.toPublic(): SpeechBenchmarkResult = toPublicBenchmark()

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
