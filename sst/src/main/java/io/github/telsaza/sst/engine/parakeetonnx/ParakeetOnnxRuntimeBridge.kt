/*
 * Defines the suspend API for a Parakeet ONNX engine: load a model, optionally smoke-test it,
 * transcribe, then unload or close. The overload that takes ParakeetRuntimeOptions folds them into
 * the descriptor and delegates to the single-argument loadModel, so implementations only need that
 * one. Both streaming defaults return a flow that emits one Failed event with
 * UNSUPPORTED_CAPABILITY and then completes, instead of throwing.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

public interface ParakeetOnnxRuntimeBridge {
    public suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit>
    /**
     * The options' backend replaces the descriptor's preferredInferenceBackend. The options are added as
     * JSON under "parakeet_runtime_options", and Map plus replaces any entry already stored under
     * that key.
     */
    public suspend fun loadModel(
        descriptor: SttModelDescriptor,
        runtimeOptions: ParakeetRuntimeOptions,
    ): Result<Unit> = loadModel(
        descriptor.copy(
            preferredInferenceBackend = runtimeOptions.requestedBackend,
            runtimeOptions = descriptor.runtimeOptions + (
                "parakeet_runtime_options" to runtimeOptions.toJson()
            ),
        )
    )

    public suspend fun runSmokeTest(descriptor: SttModelDescriptor): Result<Unit>
    public suspend fun transcribe(request: SttTranscriptionRequest): Result<SttTranscriptionResult>
    public fun transcribeStreaming(request: SttTranscriptionRequest): Flow<SttTranscriptionEvent> = flow {
        emit(
            SttTranscriptionEvent.Failed(
                SttError(
                    code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                    message = "Native streaming transcription is not implemented by this parakeet-onnx runtime bridge.",
                    recoveryAction = "Use batch transcription, or select a model with a native streaming runtime.",
                    diagnosticData = mapOf("engineId" to request.engineId, "modelId" to request.modelId),
                ),
            ),
        )
    }

    public fun transcribePcmStreaming(
        request: SttTranscriptionRequest,
        chunks: Flow<ByteArray>,
    ): Flow<SttTranscriptionEvent> = flow {
        // Like transcribeStreaming, this emits a single Failed event carrying the engine and model
        // ids as metadata, so collectors see the error as data.
        emit(
            SttTranscriptionEvent.Failed(
                SttError(
                    code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                    message = "Live PCM streaming is not implemented by this parakeet-onnx runtime bridge.",
                    recoveryAction = "Use file transcription or a native online runtime.",
                    diagnosticData = mapOf("engineId" to request.engineId, "modelId" to request.modelId),
                ),
            ),
        )
    }

    /**
     * runCatching turns an exception thrown by close into a failed Result instead of letting it
     * propagate to the caller.
     */
    public suspend fun unloadModel(modelId: String): Result<Unit> = runCatching {
        close()
    }

    public fun close()
}
