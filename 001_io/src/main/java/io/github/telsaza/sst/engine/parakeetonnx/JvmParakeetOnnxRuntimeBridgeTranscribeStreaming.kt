/*
 * Runs the loaded Nemotron streaming recognizer over a request's audio and turns its output into a
 * flow of transcription events. Under streamingLock it feeds the samples in fixed-size frames and
 * drains every ready decode step after each frame. It emits a Partial only when the trimmed text
 * changes, and a Progress event after each frame. After the last frame it finishes the stream with
 * tail padding, drains what is left, then emits Progress 1.0 and Completed. Any failure other than
 * cancellation becomes a single Failed event.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.withLock

internal fun JvmParakeetOnnxRuntimeBridge.transcribeStreaming(
    request: SttTranscriptionRequest,
): Flow<SttTranscriptionEvent> = flow {
    try {
        // Holding the lock for the whole run means two runs of this function never drive the
        // shared recognizer at the same time; a second collector suspends until the first
        // finishes.
        streamingLock.withLock {
            // checkNotNull throws IllegalStateException, which the catch below reports as
            // TRANSCRIPTION_RUNTIME_FAILED.
            val model = checkNotNull(onlineLoaded) { "No Nemotron streaming model is loaded" }
            rejectUnsupportedNemotronOptions(request)
            val samples = samplesOf(request)
            val recognizer = checkNotNull(onlineRecognizer) { "Nemotron recognizer not loaded" }
            val stream = createNemotronStream(recognizer, request)
            // This finally releases the stream even when decoding or emitting throws or the
            // collector cancels.
            try {
                var cursor = 0
                // Holds the last emitted text so that repeated identical decoder results produce
                // no duplicate events.
                var emittedPartial = ""
                // With zero samples this loop is skipped and the run goes straight to finishing
                // the stream.
                while (cursor < samples.size) {
                    // 160 ms frames: 2560 samples at 16 kHz.
                    val endExclusive = minOf(
                        cursor + 2560,
                        samples.size,
                    )
                    stream.acceptWaveform(
                        samples.copyOfRange(cursor, endExclusive),
                        16000,
                    )
                    cursor = endExclusive
                    // One frame can make several decode steps ready, and draining them all keeps
                    // partials current before the next frame is fed.
                    while (recognizer.isReady(stream)) {
                        recognizer.decode(stream)
                        val partial = recognizer.getResult(stream).text.trim()
                        if (partial.isNotEmpty() && partial != emittedPartial) {
                            emittedPartial = partial
                            emit(SttTranscriptionEvent.Partial(partial))
                        }
                    }
                    emit(
                        SttTranscriptionEvent.Progress(
                            cursor.toDouble() / samples.size.coerceAtLeast(1),
                        ),
                    )
                }
                // Marks the end of input so the decoder can make steps ready for the last buffered
                // audio.
                finishWithTailPadding(stream)
                while (recognizer.isReady(stream)) {
                    recognizer.decode(stream)
                    val partial = recognizer.getResult(stream).text.trim()
                    if (partial.isNotEmpty() && partial != emittedPartial) {
                        emittedPartial = partial
                        emit(SttTranscriptionEvent.Partial(partial))
                    }
                }
                // The text is read after the final drain, so it includes every decoded step.
                val finalText = recognizer.getResult(stream).text.trim()
                emit(SttTranscriptionEvent.Progress(1.0))
                emit(
                    SttTranscriptionEvent.Completed(
                        nemotronResult(
                            text = finalText,
                            sampleCount = samples.size,
                            loaded = model,
                            request = request,
                        ),
                    ),
                )
            } finally {
                stream.release()
            }
        }
    } catch (failure: Throwable) {
        // Rethrowing cancellation lets it propagate instead of turning into a Failed event.
        if (failure is CancellationException) throw failure
        emit(
            SttTranscriptionEvent.Failed(
                SttError(
                    code = if (failure is UnsupportedOperationException) {
                        SttErrorCode.UNSUPPORTED_CAPABILITY
                    } else {
                        SttErrorCode.TRANSCRIPTION_RUNTIME_FAILED
                    },
                    message = failure.message ?: "Nemotron streaming transcription failed",
                    recovery = "Retry with the Nemotron model loaded, or use batch transcription.",
                    details = mapOf("engineId" to request.engineId, "modelId" to request.modelId),
                ),
            ),
        )
    }
}
