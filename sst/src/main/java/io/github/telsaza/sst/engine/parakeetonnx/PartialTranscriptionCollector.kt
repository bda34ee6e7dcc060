/*
 * Feeds each PCM byte chunk into a streaming recognizer and turns its running results into
 * transcription events. Shared Ref holders keep the sample total and last emitted text across
 * calls, so chunks must arrive in order.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream
import io.github.telsaza.sst.core.SttAudioSource
import io.github.telsaza.sst.core.SttTranscriptionEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class PartialTranscriptionCollector<T>(
    private val geometry: SttAudioSource.PcmFrames,
    private val sampleCount: Ref.IntRef,
    private val stream: OnlineStream,
    private val recognizer: OnlineRecognizer,
    private val previousText: Ref.ObjectRef<String?>,
    private val collector: FlowCollector<SttTranscriptionEvent>,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        val chunk = decodePcmFramesToFloatArray(
            geometry.copy(pcm16Le = value),
        )
        // addExact throws ArithmeticException instead of wrapping past Int.MAX_VALUE.
        sampleCount.element = Math.addExact(sampleCount.element, chunk.size)
        stream.acceptWaveform(chunk, geometry.sampleRateHz)
        // Drains every decode step the buffered audio allows.
        while (recognizer.isReady(stream)) {
            recognizer.decode(stream)
            val text = recognizer.getResult(stream).text.trim()
            // Skips blank or repeated text, so "hello" decoded twice yields one Partial.
            if (text.isNotEmpty() && text != previousText.element) {
                previousText.element = text
                collector.emit(SttTranscriptionEvent.Partial(text = text))
            }
        }
        // Sent once per chunk, even when no Partial was emitted.
        collector.emit(SttTranscriptionEvent.Progress(null))
    }
}
