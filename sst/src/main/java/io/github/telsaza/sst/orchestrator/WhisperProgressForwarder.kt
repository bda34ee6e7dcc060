/*
 * Converts a Whisper setup event to the shared engine event for the callback.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.engine.whispercpp.WhisperLocalSetupEvent

internal suspend fun forwardWhisperEvent(
    event: WhisperLocalSetupEvent,
    onProgress: suspend (SttEngineSetupEvent) -> Unit
) {
    onProgress(event.toEngineEvent())
}
