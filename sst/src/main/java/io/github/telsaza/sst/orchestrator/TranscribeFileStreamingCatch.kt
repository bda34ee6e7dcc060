/*
 * Turns an exception raised during streaming into a single Failed event with a runtime-failure
 * code, so collectors see the error as an event.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttTranscriptionEvent
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<SttTranscriptionEvent>.transcribeFileStreamingCatch(err: Throwable) {
    // The message falls back to fixed text when the exception has no message.
    emit(
        SttTranscriptionEvent.Failed(
            SttError(
                code = SttErrorCode.TRANSCRIPTION_RUNTIME_FAILED,
                message = err.message ?: "Streaming transcription failed",
                recoveryAction = "Retry, or use stopRecordingAndTranscribe for a single-shot decode.",
            ),
        ),
    )
}
