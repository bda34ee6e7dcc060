/*
 * Prepares the Parakeet model for the chosen option and backend while a sibling coroutine relays
 * setup progress to the caller. The result goes into the shared reference only on success; a
 * failure is rethrown.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalModelOption
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalResolvedModel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun CompositeJvmEnginePort.prepareParakeetSetup(
    resolved: Ref.ObjectRef<ParakeetLocalResolvedModel>,
    selected: ParakeetLocalModelOption,
    inferenceBackend: SttInferenceBackend,
    onProgress: suspend (SttEngineSetupEvent) -> Unit
) {
    // The scope waits for its children, so it returns only once the progress job ends.
    coroutineScope {
        val progressJob = launch {
            collectParakeetProgress(onProgress)
        }
        try {
            resolved.element = parakeetStt.prepare(
                option = selected,
                inferenceBackend = inferenceBackend
            ).getOrThrow()
        } finally {
            // Stop forwarding progress once preparation finishes or fails.
            progressJob.cancel()
        }
    }
}
