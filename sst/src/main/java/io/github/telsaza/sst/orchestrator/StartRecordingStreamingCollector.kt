/*
 * Applies text transforms to each event from a recording session, forwards it to a channel, and
 * settles the session's result on the first terminal event. The channel, terminal flag, failure
 * slot and deferred are shared with the caller, which reads them after collection.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult

import kotlin.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class StartRecordingStreamingCollector(
    private val effectiveTransforms: List<SttTextTransform>,
    private val eventChannel: Channel<SttTranscriptionEvent>,
    private val terminalSeen: Ref.BooleanRef,
    private val result: CompletableDeferred<Result<SttTranscriptionResult>>,
    private val failure: Ref.ObjectRef<Throwable?>,
) : FlowCollector<SttTranscriptionEvent> {
    override suspend fun emit(value: SttTranscriptionEvent) {
        val transformed = applyTextTransformsToStreamingEvent(value, effectiveTransforms)
        // The event is queued before any terminal bookkeeping, so channel readers also get the
        // Completed or Failed event itself.
        eventChannel.trySend(transformed)
        when (transformed) {
            is SttTranscriptionEvent.Completed -> {
                terminalSeen.element = true
                result.complete(Result.success(transformed.result))
            }

            is SttTranscriptionEvent.Failed -> {
                terminalSeen.element = true
                // Only the error's message is kept. A later terminal event cannot replace the
                // result, because an already completed deferred ignores further completions.
                val sessionFailure = IllegalStateException(transformed.error.message)
                failure.element = sessionFailure
                result.complete(Result.failure(sessionFailure))
            }

            else -> Unit
        }
    }
}
