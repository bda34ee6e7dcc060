/*
 * Stands in for a native Parakeet ONNX runtime where none exists, so every operation fails with
 * the same reason string. The suspend calls return Result.failure, while streaming reports the
 * failure as an event. No call order or state matters.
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

/**
 * The reason string is the message carried by every failure this bridge produces, both the
 * exceptions and the streamed error.
 */
class ParakeetOnnxUnavailableBridge(
    private val reason: String = "Parakeet ONNX runtime bridge is not installed for this platform"
) : ParakeetOnnxRuntimeBridge {

    override suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override suspend fun runSmokeTest(descriptor: SttModelDescriptor): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override suspend fun transcribe(request: SttTranscriptionRequest): Result<SttTranscriptionResult> =
        Result.failure(IllegalStateException(reason))

    /**
     * The flow is cold, so nothing runs until it is collected. Each collection emits exactly one
     * Failed event and then completes.
     */
    override fun transcribeStreaming(request: SttTranscriptionRequest): Flow<SttTranscriptionEvent> =
        flow {
            emit(
                SttTranscriptionEvent.Failed(
                    SttError(
                        code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                        message = reason,
                        recoveryAction = "Install a supported native runtime or use a supported platform.",
                        diagnosticData = mapOf(
                            "engineId" to request.engineId,
                            "modelId" to request.modelId
                        )
                    )
                )
            )
        }

    /**
     * Holds no resources, so closing does nothing and is harmless to repeat.
     */
    override fun close() = Unit
}
