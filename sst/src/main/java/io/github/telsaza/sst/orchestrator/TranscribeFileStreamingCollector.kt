/*
 * Passes the text of a transcription event
 * through each transform in turn. Partial text and Completed result text are rewritten, and every
 * other event passes through as is.
 * File and live streaming both use it.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscriptionEvent

internal fun applyTextTransformsToStreamingEvent(
    value: SttTranscriptionEvent,
    effectiveTransforms: List<SttTextTransform>,
): SttTranscriptionEvent =
    // Transforms run in list order, so [A, B] turns text t into B(A(t)); an empty list leaves
    // the text unchanged.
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
    }
