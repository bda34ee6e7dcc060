/*
 * Streams Parakeet setup events to the progress callback.
 */
package io.github.telsaza.sst.orchestrator

import kotlinx.coroutines.flow.collectLatest

internal suspend fun CompositeJvmEnginePort.collectParakeetProgress(
    onProgress: suspend (SttEngineSetupEvent) -> Unit
) {
    // A newer event cancels any callback still suspended on the previous one.
    parakeetStt.setup.collectLatest { event ->
        forwardParakeetEvent(event, onProgress)
    }
}
