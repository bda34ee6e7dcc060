/*
 * Recognition of the plain stand-in of the sherpa-onnx recognizer engine (com.k2fsa.sherpa.onnx),
 * which is not served for the JVM. It hears no words: it finds the voiced spans of the samples
 * (20 ms frames with RMS >= 0.02, gaps under 200 ms merged, spans under 100 ms dropped) and names
 * each one as `[speech 0.50-1.70]` (start-end in seconds). Spans close as audio arrives; `finish`
 * closes the last one.
 */
package com.k2fsa.sherpa.onnx

import java.util.Locale
import kotlin.math.sqrt

internal class VoicedSpans {
    private var pending = FloatArray(0)
    private var sampleRate = 16_000
    private var frameIndex = 0
    private var spanStart = -1
    private var voicedEnd = 0
    private val spans = mutableListOf<String>()

    val text: String get() = spans.joinToString(" ")

    private val frameSamples: Int get() = sampleRate / 50

    val hasFullFrame: Boolean get() = pending.size >= frameSamples

    fun accept(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        pending += samples
    }

    /** Reads every whole frame; with [finish] also the rest, and closes the open span. */
    fun process(finish: Boolean) {
        var offset = 0
        while (pending.size - offset >= frameSamples || (finish && offset < pending.size)) {
            val end = minOf(offset + frameSamples, pending.size)
            var sum = 0.0
            for (i in offset until end) sum += pending[i].toDouble() * pending[i]
            frame(sqrt(sum / (end - offset)))
            offset = end
        }
        pending = pending.copyOfRange(offset, pending.size)
        if (finish && spanStart >= 0) close()
    }

    private fun frame(rms: Double) {
        if (rms >= 0.02) {
            if (spanStart < 0) spanStart = frameIndex
            voicedEnd = frameIndex + 1
        } else if (spanStart >= 0 && frameIndex + 1 - voicedEnd >= 10) {
            close()
        }
        frameIndex++
    }

    private fun close() {
        if (voicedEnd - spanStart >= 5) {
            val seconds = frameSamples.toDouble() / sampleRate
            spans += String.format(Locale.ROOT, "[speech %.2f-%.2f]", spanStart * seconds, voicedEnd * seconds)
        }
        spanStart = -1
    }
}

/** Fails like a native model load when a configured file is missing. */
internal fun requireModelFiles(paths: List<String>) {
    val set = paths.filter { it.isNotBlank() }
    require(set.isNotEmpty()) { "no model files configured" }
    set.forEach { require(java.io.File(it).exists()) { "model file not found: $it" } }
}
