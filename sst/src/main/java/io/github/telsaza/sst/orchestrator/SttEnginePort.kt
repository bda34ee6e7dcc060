/*
 * Defines the contract the orchestrator uses to drive a speech-to-text engine: list its models,
 * prepare one into a resolved model, then transcribe from a file, a file stream, live PCM chunks
 * or an in-memory PCM buffer. Every transcription and benchmark call takes the resolved model that
 * prepare returns, so prepare must succeed first. Optional capabilities have default bodies that
 * report them as unsupported, so an engine overrides only what it offers. Streaming failures
 * arrive as a single Failed event rather than an exception.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal interface SttEnginePort {
    fun isSupported(): Boolean

    suspend fun listModels(): List<SttEngineModel>

    /**
     * The progress callback is suspending and is given setup events while the model is resolved;
     * failure comes back in the Result rather than being thrown.
     */
    suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
        onProgress: suspend (SttEngineSetupEvent) -> Unit
    ): Result<SttEngineResolvedModel>

    /**
     * Failures come back in the Result, so callers check it instead of catching exceptions.
     */
    suspend fun transcribe(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions()
    ): Result<SttTranscriptionResult>

    /**
     * Emits native streaming transcription events for an audio file.
     *
     * The default implementation emits a single failure event reporting that the
     * engine has no native streaming for the model.
     */
    fun transcribeStreaming(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions()
    ): Flow<SttTranscriptionEvent> = flowOf(
        SttTranscriptionEvent.Failed(
            SttError(
                code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                message = "Engine '${model.engineId}' does not provide native streaming for model '${model.id}'.",
                recoveryAction = "Use batch transcription or select a model with a native streaming engine.",
                diagnosticData = mapOf("engineId" to model.engineId, "modelId" to model.id)
            )
        )
    )

    /**
     * Performs live transcription from runtime PCM16LE chunks. The default implementation
     * emits a single failure event reporting that live PCM streaming is unsupported.
     */
    fun transcribePcmStreaming(
        model: SttEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions = SttTranscribeOptions()
    ): Flow<SttTranscriptionEvent> = flowOf(
        SttTranscriptionEvent.Failed(
            SttError(
                code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                message = "Engine '${model.engineId}' does not provide live PCM streaming for model '${model.id}'.",
                recoveryAction = "Use file transcription or select a model with a native live-streaming engine.",
                diagnosticData = mapOf("engineId" to model.engineId, "modelId" to model.id)
            )
        )
    )

    /**
     * Defaults to false, which matches the default transcribePcm below, since that always fails.
     */
    fun supportsInMemoryPcm(model: SttEngineResolvedModel): Boolean = false

    suspend fun transcribePcm(
        model: SttEngineResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions = SttTranscribeOptions()
    ): Result<SttTranscriptionResult> = Result.failure(
        UnsupportedOperationException(
            "In-memory PCM transcription is not supported by this engine port"
        )
    )

    suspend fun benchmark(
        model: SttEngineResolvedModel,
        backend: SttInferenceBackend,
        sampleAudioPath: String
    ): Result<SttBenchmarkResult> = Result.failure(
        UnsupportedOperationException("STT backend benchmark is not implemented for this engine port")
    )

    /**
     * Unloading defaults to success, so callers can unload on any engine without checking its
     * support first.
     */
    suspend fun unloadModel(modelId: String): Result<Unit> = Result.success(Unit)

    /**
     * Unlike unloading, deletion fails by default.
     */
    suspend fun deleteModel(modelId: String): Result<Unit> = Result.failure(
        UnsupportedOperationException("Model deletion is not supported by this engine port")
    )

    /**
     * Not suspending, so cleanup can be called from non-coroutine code.
     */
    fun close()
}
