/*
 * Wraps one transcription request as an SttSession. awaitResult runs the request through the
 * bridge and also announces the outcome on the events flow.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttSession
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ParakeetOnnxSession(
    private val bridge: ParakeetOnnxRuntimeBridge,
    private val request: SttTranscriptionRequest
) : SttSession {
    /**
     * The flow has no replay, so only collectors subscribed before awaitResult emits see the
     * outcome. If none are subscribed, the event is dropped.
     */
    private val _events = MutableSharedFlow<SttTranscriptionEvent>(extraBufferCapacity = 4)
    override val events: Flow<SttTranscriptionEvent> = _events

    override suspend fun awaitResult(): Result<SttTranscriptionResult> {
        // Every call runs a fresh transcription and emits another event.
        val result = bridge.transcribe(request)
        result.fold(
            onSuccess = { transcription ->
                _events.emit(SttTranscriptionEvent.Completed(transcription))
            },
            onFailure = { error ->
                _events.emit(
                    SttTranscriptionEvent.Failed(
                        SttError(
                            code = SttErrorCode.TRANSCRIPTION_RUNTIME_FAILED,
                            message = error.message ?: "Parakeet transcription failed",
                            recoveryAction = "Retry with a smaller model or retry recording"
                        )
                    )
                )
            }
        )
        return result
    }

    /**
     * This does not interrupt a transcribe call that is already in progress.
     */
    override suspend fun cancel() {
        // Nothing to cancel.
    }
}
