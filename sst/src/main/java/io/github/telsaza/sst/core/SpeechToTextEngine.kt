/*
 * The contract each local engine adapter implements: load and smoke-test a model, open a session
 * per transcription request, unload and close. Streaming is optional: the default bodies emit one
 * Failed event, as the orchestrator's engine port does.
 */
package io.github.telsaza.sst.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface SpeechToTextEngine {
    val engineId: String

    suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit>

    suspend fun runProfileSmokeTest(descriptor: SttModelDescriptor): Result<Unit>

    suspend fun createSession(request: SttTranscriptionRequest): Result<SttSession>

    suspend fun unloadModel(modelId: String): Result<Unit>

    fun transcribeStreaming(request: SttTranscriptionRequest): Flow<SttTranscriptionEvent> =
        unsupportedStreaming(request, "streaming")

    fun transcribePcmStreaming(
        request: SttTranscriptionRequest,
        chunks: Flow<ByteArray>,
    ): Flow<SttTranscriptionEvent> = unsupportedStreaming(request, "live PCM streaming")

    fun close()

    private fun unsupportedStreaming(request: SttTranscriptionRequest, what: String) = flowOf(
        SttTranscriptionEvent.Failed(
            SttError(
                code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                message = "Engine '$engineId' does not provide $what for model '${request.modelId}'.",
                recoveryAction = "Use batch transcription or select a model with a streaming engine.",
                diagnosticData = mapOf("engineId" to engineId, "modelId" to request.modelId),
            )
        )
    )
}
