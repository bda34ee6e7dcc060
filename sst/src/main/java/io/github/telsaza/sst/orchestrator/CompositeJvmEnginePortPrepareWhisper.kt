/*
 * Runs Whisper model preparation while a sibling coroutine reports simulated download progress.
 * The reporter stops as soon as preparation returns or fails, and the prepared model is stored in
 * the caller's ref.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalModelOption
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalResolvedModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun prepareWhisperWithProgress(
    port: CompositeJvmEnginePort,
    resolved: Ref.ObjectRef<WhisperLocalResolvedModel>,
    selected: WhisperLocalModelOption,
    inferenceBackend: SttInferenceBackend,
    onProgress: suspend (SttEngineSetupEvent) -> Unit
) {
    // coroutineScope waits for its children, so without cancelling progressJob the function would
    // not return until every progress tick had been sent.
    coroutineScope {
        val progressJob =
            launch {
                onProgress(
                    SttEngineSetupEvent(
                        state = SttEngineSetupState.DOWNLOADING,
                        progressFraction = 0.10f,
                        message = "Preparing Whisper model...",
                    )
                )
                // Indexes 0..16 give percents 10, 15, ..., 90 at 150 ms intervals, so 10 is
                // emitted twice and 90 arrives after about 2.55 s.
                repeat(17) { index ->
                    val percent = 10 + index * 5
                    kotlinx.coroutines.delay(150)
                    onProgress(
                        SttEngineSetupEvent(
                            state = SttEngineSetupState.DOWNLOADING,
                            progressFraction = percent / 100f,
                            message = "Preparing Whisper model...",
                        )
                    )
                }
            }
        try {
            // getOrThrow rethrows a failed prepare, but the finally block still cancels the
            // progress reporter first.
            resolved.element = port.whisperStt.prepare(
                selected,
                inferenceBackend = inferenceBackend
            ).getOrThrow()
        } finally {
            progressJob.cancel()
        }
    }
}
