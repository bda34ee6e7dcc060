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
                suggestion = "Use file transcription or a native streaming engine.",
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
                suggestion = "Use file transcription or a native streaming engine.",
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
