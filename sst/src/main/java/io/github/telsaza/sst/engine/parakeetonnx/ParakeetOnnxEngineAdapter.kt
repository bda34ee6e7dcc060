/*
 * Exposes Parakeet ONNX speech-to-text through the SpeechToTextEngine interface. Each call is
 * checked first, and the real work is then handed to a ParakeetOnnxRuntimeBridge. Model loading
 * and smoke tests pass the descriptor through ParakeetOnnxDescriptorRules, while transcription
 * calls check that the request names this engine. Sessions and streaming flows all share the one
 * bridge given to the constructor, so unloading or closing affects everything created from this
 * adapter.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SpeechToTextEngine
import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttSession
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest
import kotlinx.coroutines.flow.Flow

/**
 * [SpeechToTextEngine] adapter for Parakeet ONNX.
 *
 * The runtime dependency is isolated behind [ParakeetOnnxRuntimeBridge]
 * and defaults to an unavailable bridge.
 */
class ParakeetOnnxEngineAdapter(
    private val bridge: ParakeetOnnxRuntimeBridge = ParakeetOnnxUnavailableBridge()
) : SpeechToTextEngine {

    /**
     * Requests are matched against this id without regard to case, so "Parakeet-ONNX" is accepted.
     */
    override val engineId: String = "parakeet-onnx"

    override suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit> {
        // A failed check never reaches the bridge. Its reasons are joined into one message, so
        // reasons "a" and "b" give "a; b".
        val validation = ParakeetOnnxDescriptorRules.validate(descriptor)
        if (!validation.ok) {
            return Result.failure(IllegalArgumentException(validation.reasons.joinToString("; ")))
        }
        return bridge.loadModel(descriptor)
    }

    override suspend fun runProfileSmokeTest(descriptor: SttModelDescriptor): Result<Unit> {
        val validation = ParakeetOnnxDescriptorRules.validate(descriptor)
        if (!validation.ok) {
            return Result.failure(IllegalArgumentException(validation.reasons.joinToString("; ")))
        }
        return bridge.runSmokeTest(descriptor)
    }

    /**
     * Only the engine id is checked here. The session runs nothing until awaitResult is called on
     * it.
     */
    override suspend fun createSession(request: SttTranscriptionRequest): Result<SttSession> {
        if (!request.engineId.equals(engineId, ignoreCase = true)) {
            return Result.failure(
                IllegalArgumentException(
                    "engineId '${request.engineId}' does not match $engineId"
                )
            )
        }
        return Result.success(ParakeetOnnxSession(bridge, request))
    }

    override fun transcribeStreaming(request: SttTranscriptionRequest): Flow<SttTranscriptionEvent> {
        if (!request.engineId.equals(engineId, ignoreCase = true)) {
            // A mismatch is reported as a cold flow that emits a single Failed event when
            // collected, not as a thrown exception, and the bridge is never called.
            return kotlinx.coroutines.flow.flow {
                emit(
                    SttTranscriptionEvent.Failed(
                        error = SttError(
                            code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                            message = "engineId '${request.engineId}' does not match $engineId",
                            recoveryAction = "Select the parakeet-onnx engine for this request.",
                            diagnosticData = mapOf("engineId" to request.engineId, "modelId" to request.modelId)
                        )
                    )
                )
            }
        }
        return bridge.transcribeStreaming(request)
    }

    override fun transcribePcmStreaming(
        request: SttTranscriptionRequest,
        chunks: Flow<ByteArray>
    ): Flow<SttTranscriptionEvent> {
        if (!request.engineId.equals(engineId, ignoreCase = true)) {
            // Mismatches are handled the same way as in transcribeStreaming, but this error
            // carries no details map.
            return kotlinx.coroutines.flow.flow {
                emit(
                    SttTranscriptionEvent.Failed(
                        SttError(
                            code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                            message = "engineId '${request.engineId}' does not match $engineId",
                            recoveryAction = "Select the parakeet-onnx engine for this request."
                        )
                    )
                )
            }
        }
        return bridge.transcribePcmStreaming(request, chunks)
    }

    override suspend fun unloadModel(modelId: String): Result<Unit> {
        // The modelId is not used: the whole bridge is closed. Anything close throws is turned
        // into a failed Result here, whereas close() below lets it propagate.
        return runCatching { bridge.close() }
    }

    override fun close() {
        bridge.close()
    }
}
