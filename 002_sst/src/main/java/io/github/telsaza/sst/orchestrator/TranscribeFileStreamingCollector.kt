/*
 * Wraps a downstream collector so that file transcription events reach it with their text passed
 * through each transform in turn. Partial text and Completed result text are rewritten, and every
 * other event passes through as is.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscriptionEvent

import kotlinx.coroutines.flow.FlowCollector

private class TranscribeFileStreamingCollector(
    private val effectiveTransforms: List<SttTextTransform>,
    private val flow: FlowCollector<SttTranscriptionEvent>,
) : FlowCollector<SttTranscriptionEvent> {
    override suspend fun emit(value: SttTranscriptionEvent) {
        // Each event is forwarded as soon as it is transformed, so emit suspends until the
        // downstream collector has handled it.
        flow.emit(
            when (value) {
                is SttTranscriptionEvent.Partial -> value.copy(
                    text = effectiveTransforms.fold(value.text) { text, transform ->
                        transform.apply(text)
                    },
                )

                is SttTranscriptionEvent.Completed -> {
                    val transformedText =
                        effectiveTransforms.fold(value.result.text) { text, transform ->
                            transform.apply(text)
                        }
                    value.copy(result = value.result.copy(text = transformedText))
                }

                else -> value
            },
        )
    }
}
