/*
 * Transcribes a live flow of PCM byte chunks with the loaded Nemotron online recognizer and emits
 * partial text, progress and a completed result to the collector. After checking that the source
 * is mono PcmFrames, it holds streamingLock for the whole session, so only one stream at a time
 * uses the shared onlineLoaded model and onlineRecognizer. Each chunk is decoded to samples, fed
 * to the stream and decoded as it arrives. When the flow ends, the tail is padded and drained. Any
 * failure other than cancellation becomes a Failed event instead of being thrown.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream

import io.github.telsaza.sst.core.SttAudioSource
import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal suspend fun JvmParakeetOnnxRuntimeBridge.transcribePcmStreamingBlock(
    request: SttTranscriptionRequest,
    chunks: Flow<ByteArray>,
    collector: FlowCollector<SttTranscriptionEvent>,
) {
    try {
        val geometry = request.audioSource as? SttAudioSource.PcmFrames
            ?: error("Live PCM streaming requires a PcmFrames geometry source")
        require(geometry.channels == 1) { "Nemotron requires mono PCM" }
        rejectUnsupportedNemotronOptions(request)

        streamingLock.withLock {
            val model = onlineLoaded
                ?: error("No Nemotron streaming model is loaded")
            val recognizer = onlineRecognizer
                ?: error("Nemotron recognizer not loaded")
            val stream = createNemotronStream(recognizer, request)
            var previousText = ""
            var sampleCount = 0
            try {
                chunks.collect { chunk ->
                    require(chunk.size % geometry.frameSizeBytes == 0) {
                        "PCM chunks must contain complete frames"
                    }
                    val samples = decodeNemotronPcmSamples(chunk, geometry)
                    sampleCount += samples.size
                    stream.acceptWaveform(samples, geometry.sampleRateHz)
                    // The callback records the last emitted text, so the final step below does not
                    // repeat a partial that was already sent.
                    emitNemotronDecodes(recognizer, stream, collector, previousDecodedText = previousText) { text ->
                        previousText = text
                    }
                }
                stream.finishWithTailPadding()
                // Decodes until the recognizer reports no more ready input, so the padded tail is
                // fully consumed.
                while (recognizer.isReady(stream)) {
                    recognizer.decode(stream)
                }
                val text = recognizer.getResult(stream).text.trim()
                if (text.isNotEmpty() && text != previousText) {
                    collector.emit(SttTranscriptionEvent.Partial(text))
                }
                collector.emit(SttTranscriptionEvent.Progress(1.0))
                collector.emit(
                    SttTranscriptionEvent.Completed(nemotronResult(text, sampleCount, model, request)),
                )
            } finally {
                // Releases the stream on success, failure and cancellation alike.
                stream.release()
            }
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Throwable) {
        collector.emit(
            SttTranscriptionEvent.Failed(
                SttError(
                    if (failure is UnsupportedOperationException) {
                        SttErrorCode.UNSUPPORTED_CAPABILITY
                    } else {
                        SttErrorCode.TRANSCRIPTION_RUNTIME_FAILED
                    },
                    failure.message ?: "Nemotron live PCM streaming failed",
                    "Retry with 16 kHz mono PCM and a prepared Nemotron model.",
                    mapOf(
                        "engineId" to request.engineId,
                        "modelId" to request.modelId,
                    ),
                ),
            ),
        )
    }
}

/** Decodes one chunk of the live stream, which has the geometry of the request's PcmFrames. */
private fun decodeNemotronPcmSamples(chunk: ByteArray, geometry: SttAudioSource.PcmFrames): FloatArray =
    decodePcmFramesToFloatArray(geometry.copy(pcm16Le = chunk))

/**
 * Drains every decode step the buffered audio allows and emits a Partial whenever the trimmed text
 * is non-blank and differs from the last one emitted, reporting each emitted text to [onEmitted].
 */
private suspend fun emitNemotronDecodes(
    recognizer: OnlineRecognizer,
    stream: OnlineStream,
    collector: FlowCollector<SttTranscriptionEvent>,
    previousDecodedText: String,
    onEmitted: (String) -> Unit,
) {
    var previous = previousDecodedText
    while (recognizer.isReady(stream)) {
        recognizer.decode(stream)
        val text = recognizer.getResult(stream).text.trim()
        if (text.isNotEmpty() && text != previous) {
            previous = text
            onEmitted(text)
            collector.emit(SttTranscriptionEvent.Partial(text))
        }
    }
}
