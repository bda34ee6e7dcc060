/*
 * Stand-in for sherpa-onnx's Kotlin online (streaming) recognizer API (com.k2fsa.sherpa.onnx), not
 * served for the JVM: the configs, recognizer and stream members the Parakeet bridge calls.
 * Building a recognizer fails when a configured model file is missing. A stream is ready while it
 * holds a whole 20 ms frame (or, after inputFinished, until its rest is read); its text grows as
 * voiced spans close (see VoicedSpans), and inputFinished closes the last one.
 */
package com.k2fsa.sherpa.onnx

class OnlineTransducerModelConfig {
    var encoder: String = ""
    var decoder: String = ""
    var joiner: String = ""
}

class OnlineModelConfig {
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig()
    var tokens: String = ""
    var numThreads: Int = 1
    var provider: String = "cpu"
    var debug: Boolean = false
}

class OnlineRecognizerConfig {
    var featConfig: FeatureConfig = FeatureConfig()
    var modelConfig: OnlineModelConfig = OnlineModelConfig()
    var decodingMethod: String = "greedy_search"
    var enableEndpoint: Boolean = true
}

class OnlineRecognizerResult(val text: String)

class OnlineStream internal constructor() {
    internal val spans = VoicedSpans()
    internal var finished = false
    internal var drained = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = spans.accept(samples, sampleRate)

    fun setOption(key: String, value: String) = Unit

    fun inputFinished() {
        finished = true
    }

    fun release() = Unit
}

class OnlineRecognizer(config: OnlineRecognizerConfig) {
    init {
        val model = config.modelConfig
        requireModelFiles(listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens))
    }

    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.spans.hasFullFrame || (stream.finished && !stream.drained)

    fun decode(stream: OnlineStream) {
        stream.spans.process(finish = stream.finished)
        if (stream.finished) stream.drained = true
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult(stream.spans.text)

    fun release() = Unit
}
