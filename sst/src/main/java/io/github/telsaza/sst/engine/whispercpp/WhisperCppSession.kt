/*
 * Turns one transcription request into a session. awaitResult runs the whole transcription through
 * the bridge, publishes a single Completed or Failed event, and then returns the same Result to
 * the caller.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttSession
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class WhisperCppSession(
    private val bridge: WhisperCppRuntimeBridge,
    private val request: SttTranscriptionRequest
) : SttSession {
    /**
     * This flow has no replay, so a collector that subscribes after the emit misses the event. The
     * extra buffer of four lets emit return without waiting on slow collectors.
     */
    private val _events = MutableSharedFlow<SttTranscriptionEvent>(extraBufferCapacity = 4)
    override val events: Flow<SttTranscriptionEvent> = _events

    /**
     * A failure with no message still produces a Failed event, using the fixed fallback text and
     * retry hint.
     */
    override suspend fun awaitResult(): Result<SttTranscriptionResult> {
        val result = bridge.transcribe(request)
        result.fold(
            onSuccess = { transcript ->
                _events.emit(SttTranscriptionEvent.Completed(transcript))
            },
            onFailure = { throwable ->
                _events.emit(
                    SttTranscriptionEvent.Failed(
                        SttError(
                            code = SttErrorCode.TRANSCRIPTION_RUNTIME_FAILED,
                            message = throwable.message ?: "Whisper transcription failed",
                            recoveryAction = "Retry with a smaller model or retry recording"
                        )
                    )
                )
            }
        )
        return result
    }

    override suspend fun cancel() = Unit
}
