/*
 * Converts a Parakeet setup event to the shared engine event for the callback.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalSetupEvent

internal suspend fun forwardParakeetEvent(
    event: ParakeetLocalSetupEvent,
    onProgress: suspend (SttEngineSetupEvent) -> Unit
) {
    onProgress(event.toEngineEvent())
}
