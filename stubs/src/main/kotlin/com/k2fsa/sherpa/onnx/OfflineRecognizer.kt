/*
 * Stand-in for sherpa-onnx's Kotlin offline recognizer API (com.k2fsa.sherpa.onnx), not served for
 * the JVM: the configs, recognizer and stream members the Parakeet bridge calls. Building a
 * recognizer fails when a configured model file is missing; decoding names the voiced spans of the
 * stream's samples (see VoicedSpans). Hotwords and stream options are accepted and not used.
 */
package com.k2fsa.sherpa.onnx

class OfflineTransducerModelConfig {
    var encoder: String = ""
    var decoder: String = ""
    var joiner: String = ""
}

class OfflineQwen3AsrModelConfig {
    var convFrontend: String = ""
    var encoder: String = ""
    var decoder: String = ""
    var tokenizer: String = ""
}

class OfflineModelConfig {
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig()
    var qwen3Asr: OfflineQwen3AsrModelConfig = OfflineQwen3AsrModelConfig()
    var tokens: String = ""
    var numThreads: Int = 1
    var debug: Boolean = false
    var modelingUnit: String = ""
    var bpeVocab: String = ""
}

class OfflineRecognizerConfig {
    var modelConfig: OfflineModelConfig = OfflineModelConfig()
    var featConfig: FeatureConfig = FeatureConfig()
    var decodingMethod: String = "greedy_search"
    var hotwordsScore: Float = 1.5f
    var maxActivePaths: Int = 4
}

class OfflineRecognizerResult(val text: String)

class OfflineStream internal constructor() {
    internal val spans = VoicedSpans()

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = spans.accept(samples, sampleRate)

    fun setOption(key: String, value: String) = Unit

    fun release() = Unit
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        requireModelFiles(
            listOf(
                model.transducer.encoder, model.transducer.decoder, model.transducer.joiner,
                model.qwen3Asr.convFrontend, model.qwen3Asr.encoder, model.qwen3Asr.decoder,
                model.qwen3Asr.tokenizer, model.tokens, model.bpeVocab,
            )
        )
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun createStream(hotwords: String): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) = stream.spans.process(finish = true)

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.spans.text)

    fun release() = Unit
}
