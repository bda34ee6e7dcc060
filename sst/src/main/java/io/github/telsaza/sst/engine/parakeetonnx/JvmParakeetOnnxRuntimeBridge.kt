/*
 * Runs speech-to-text on the JVM through the sherpa-onnx offline and online recognizers, choosing
 * the path from the model family named in the descriptor. loadModel must succeed first: it closes
 * any earlier state, then either builds one streaming OnlineRecognizer for the Nemotron family or
 * records an offline model spec and eagerly builds a greedy OfflineRecognizer. Batch transcribe,
 * the smoke test and close share the loaded fields under one monitor, and ensureRecognizer lazily
 * builds and caches a hotword recognizer beside the greedy one. The two streaming flows feed a
 * file in fixed-size frames, or PCM chunks as they arrive, into an online stream, emit Partial
 * events as text appears, and finish with tail padding, Progress 1.0 and one Completed event.
 * The file also holds the sizes used for Nemotron streaming audio and a helper that normalizes a
 * language hint.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream

import io.github.telsaza.sst.core.SttAudioSource
import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.core.SttTranscriptionSegment

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.withLock

// Bridges to sherpa-onnx, the native ONNX runtime Parakeet uses on JVM.

private const val NemotronFeatureDim: Int = 128
private const val NemotronStreamingFrameMillis: Int = 160
/**
 * 16000 * 160 / 1000 = 2560 samples per frame.
 */
private const val NemotronStreamingFrameSamples: Int =
    16000 * NemotronStreamingFrameMillis / 1000
private const val NemotronLeadPaddingSamples: Int = 16000 / 2
private const val NemotronTailPaddingSamples: Int = 16000

/**
 * Returns null for a null, blank or "auto" hint in any case; otherwise it returns the trimmed
 * hint, so " en " becomes "en".
 */
internal fun nemotronLanguageOption(languageHint: String?): String? {
    val hint = languageHint?.trim().orEmpty()
    return hint.takeIf { it.isNotEmpty() && !hint.equals("auto", ignoreCase = true) }
}

/**
 * One second of silence is appended before inputFinished so the final frames can be fully decoded
 * before the last result is read.
 */
internal fun OnlineStream.finishWithTailPadding() {
    acceptWaveform(FloatArray(NemotronTailPaddingSamples), sampleRate = 16_000)
    inputFinished()
}

/**
 * After a successful load exactly one of loaded or onlineLoaded is non-null, because loadModel
 * clears both through close before filling one; every entry point branches on which is set.
 */
internal class JvmParakeetOnnxRuntimeBridge : ParakeetOnnxRuntimeBridge {
    /**
     * Monitor guarding all recognizer and model fields; blocking calls run entirely inside it,
     * while streaming flows do not take it, since a synchronized block cannot span the
     * suspending emit calls; they serialize on streamingLock instead.
     */
    private val lock = Any()
    /**
     * Serializes streaming flows against each other so only one collector drives the online
     * recognizer through a flow at a time; suspending while waiting rather than blocking a thread.
     */
    internal val streamingLock = kotlinx.coroutines.sync.Mutex()
    private var loaded: JvmParakeetOnnxRuntimeBridge.LoadedModel? = null
    private var greedyRecognizer: JvmParakeetOnnxRuntimeBridge.CachedRecognizer? = null
    private var contextualRecognizer: JvmParakeetOnnxRuntimeBridge.CachedRecognizer? = null

    internal var onlineLoaded: JvmParakeetOnnxRuntimeBridge.OnlineLoadedModel? = null
    internal var onlineRecognizer: OnlineRecognizer? = null

    override suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit> = runCatching {
        synchronized(lock) {
            ParakeetJvmPlatformFactory.ensureLoaded()
            // close re-enters the same monitor, which JVM monitors allow, and releases any native
            // recognizers from an earlier load before new ones are built.
            close()

            val family = ParakeetModelFamily.fromWireId(descriptor.runtimeOptions["parakeet_model_family"])
            val encoderPath = requirePath(descriptor, "encoder_path", "encoder")
            val decoderPath = requirePath(descriptor, "decoder_path", "decoder")
            // A runtime-options JSON that fails to parse is ignored and the CPU defaults are used
            // instead of failing the load.
            val runtimeOptions =
                descriptor.runtimeOptions["parakeet_runtime_options"]
                    ?.let { runCatching { ParakeetRuntimeOptions.fromJson(it) }.getOrNull() }
                    ?: ParakeetRuntimeOptions.Cpu
            // An explicit intra_op_num_threads option wins over the thread count in the parsed
            // runtime options; a non-numeric value falls through to that count.
            val intraOpThreads =
                descriptor.runtimeOptions["intra_op_num_threads"]?.toIntOrNull()
                    ?: runtimeOptions.intraOpNumThreads

            // Nemotron needs joiner and tokens paths and goes to the online recognizer only; the
            // return skips the offline spec entirely, so loaded stays null.
            if (family == ParakeetModelFamily.NEMOTRON_STREAMING) {
                val online = OnlineLoadedModel(
                    encoderPath = encoderPath,
                    decoderPath = decoderPath,
                    joinerPath = requirePath(descriptor, "joiner_path", "joiner"),
                    tokensPath = requirePath(descriptor, "tokens_path", "tokens"),
                    intraOpThreads = intraOpThreads,
                )
                onlineLoaded = online
                onlineRecognizer = buildNemotronRecognizer(online)
                return@synchronized
            }

            val recognizerSpec = when (family) {
                ParakeetModelFamily.TRANSDUCER -> {
                    // The bpe.vocab lookup is done once here; a null result does not fail the load
                    // and only matters later if hotwords are requested.
                    val tokensPath = requirePath(descriptor, "tokens_path", "tokens")
                    LoadedModel(
                        family = family,
                        encoderPath = encoderPath,
                        decoderPath = decoderPath,
                        joinerPath = requirePath(descriptor, "joiner_path", "joiner"),
                        tokensPath = tokensPath,
                        convFrontendPath = null,
                        tokenizerDirPath = null,
                        intraOpThreads = intraOpThreads,
                        bpeVocabPath = resolveBpeVocab(tokensPath),
                    )
                }

                ParakeetModelFamily.QWEN3_ASR -> LoadedModel(
                    family = family,
                    encoderPath = encoderPath,
                    decoderPath = decoderPath,
                    joinerPath = null,
                    tokensPath = null,
                    convFrontendPath = requirePath(descriptor, "conv_frontend_path", "conv_frontend"),
                    tokenizerDirPath =
                        descriptor.runtimeOptions["qwen3_tokenizer_dir"]
                            ?: descriptor.artifacts.firstOrNull { it.id == "tokenizer_vocab" }?.uri?.let { File(it).parent }
                            ?: error("Missing qwen3_tokenizer_dir for Qwen3-ASR"),
                    intraOpThreads = intraOpThreads,
                    bpeVocabPath = null,
                )
                // Never reached, because the Nemotron case returns earlier, but the when must stay
                // exhaustive over the enum.
                ParakeetModelFamily.NEMOTRON_STREAMING -> error("Handled by OnlineRecognizer above")
            }

            loaded = recognizerSpec
            // The greedy recognizer is built with null threads and beam size so it matches
            // requests that set neither; its score is NaN because greedy cache hits never compare
            // the score.
            greedyRecognizer = CachedRecognizer(
                recognizer = buildRecognizer(recognizerSpec, useHotwords = false, hotwordsScore = 0f, threads = null, beamSize = null),
                hotwordsScore = Float.NaN,
                threads = null,
                beamSize = null,
            )
        }
    }

    /**
     * Builds an offline recognizer on 80-bin features at 16 kHz. Dither is disabled so
     * no noise is injected into the filterbank.
     */
    private fun buildRecognizer(
        model: LoadedModel,
        useHotwords: Boolean,
        hotwordsScore: Float,
        threads: Int?,
        beamSize: Int?,
    ): OfflineRecognizer {
        val featConfig = FeatureConfig().apply {
            sampleRate = 16_000
            featureDim = 80
            dither = 0.0f
        }
        // Only TRANSDUCER and QWEN3_ASR specs reach this builder; the Nemotron branch throws
        // because that family is built by buildNemotronRecognizer.
        val offlineModelConfig = OfflineModelConfig().apply {
            when (model.family) {
                ParakeetModelFamily.TRANSDUCER -> {
                    transducer.encoder = model.encoderPath
                    transducer.decoder = model.decoderPath
                    transducer.joiner = requireNotNull(model.joinerPath) { "transducer requires a joiner" }
                    tokens = requireNotNull(model.tokensPath) { "transducer requires a tokens table" }
                }

                ParakeetModelFamily.QWEN3_ASR -> {
                    qwen3Asr.convFrontend = requireNotNull(model.convFrontendPath) { "qwen3-asr requires a conv frontend" }
                    qwen3Asr.encoder = model.encoderPath
                    qwen3Asr.decoder = model.decoderPath
                    qwen3Asr.tokenizer = requireNotNull(model.tokenizerDirPath) { "qwen3-asr requires a tokenizer directory" }
                    tokens = ""
                }

                ParakeetModelFamily.NEMOTRON_STREAMING -> error("Nemotron streaming is configured with OnlineModelConfig")
            }
            // A null per-request thread count falls back to the model's intraOpThreads, so the
            // cache key null means the model default.
            this.numThreads = threads ?: model.intraOpThreads
            debug = false
            // Hotword recognizers are only requested for transducer models whose bpeVocabPath was
            // resolved, which ensureRecognizer checks before calling here.
            if (useHotwords) {
                // Hotword biasing decodes with BPE modeling units and needs the bpe.vocab file.
                modelingUnit = "bpe"
                bpeVocab = requireNotNull(model.bpeVocabPath) {
                    "buildRecognizer(useHotwords=true) requires a resolved bpe.vocab path"
                }
            }
        }
        val config = OfflineRecognizerConfig().apply {
            this.modelConfig = offlineModelConfig
            this.featConfig = featConfig
            if (useHotwords) {
                decodingMethod = "modified_beam_search"
                this.hotwordsScore = hotwordsScore
            } else {
                decodingMethod = "greedy_search"
            }
            // maxActivePaths is left at the library default unless a beam size was requested, and
            // is set for the greedy recognizer too when one was.
            if (beamSize != null) maxActivePaths = beamSize
        }
        return OfflineRecognizer(config = config)
    }

    override suspend fun runSmokeTest(descriptor: SttModelDescriptor): Result<Unit> = runCatching {
        synchronized(lock) {
            // For a Nemotron load the smoke test feeds 2560 samples, which is 160 ms at 16 kHz, of
            // silence and drains every ready decode step, then returns without touching the
            // offline fields.
            onlineRecognizer?.let { recognizer ->
                val stream = recognizer.createStream()
                try {
                    stream.acceptWaveform(FloatArray(NemotronStreamingFrameSamples), sampleRate = 16_000)
                    while (recognizer.isReady(stream)) recognizer.decode(stream)
                } finally {
                    stream.release()
                }
                return@synchronized
            }
            val recognizer = greedyRecognizer?.recognizer ?: error("Recognizer not loaded")
            val model = loaded ?: error("Recognizer not loaded")
            val stream = recognizer.createStream()
            try {
                // One second of silence at 16 kHz exercises the offline recognizer; Qwen3-ASR
                // streams are created and fed but not decoded here.
                stream.acceptWaveform(FloatArray(16_000), sampleRate = 16_000)
                if (model.family != ParakeetModelFamily.QWEN3_ASR) recognizer.decode(stream)
            } finally {
                stream.release()
            }
        }
    }

    override suspend fun transcribe(request: SttTranscriptionRequest): Result<SttTranscriptionResult> = runCatching {
        synchronized(lock) {
            // A Nemotron load takes precedence; the offline fields are null in that case, so the
            // error below would otherwise fire.
            onlineLoaded?.let { return@synchronized transcribeNemotronBatch(it, request) }
            val model = loaded ?: error("Recognizer not loaded")
            val hotwords = ParakeetContextualDecodingGuard.normalizeHotwords(request.hotwords)

            val samples = when (val source = request.audioSource) {
                is SttAudioSource.FilePath -> decodeWavToFloatArray(
                    java.nio.file.Files.readAllBytes(
                        java.nio.file.Paths.get(source.path.toString()),
                    ),
                )
                is SttAudioSource.PcmFrames -> decodePcmFramesToFloatArray(source)
            }
            // Qwen3-ASR is decoded from the raw samples, without the trailing silence or the
            // contextual/greedy comparison used for transducers.
            if (model.family == ParakeetModelFamily.QWEN3_ASR) {
                return@synchronized transcribeQwen3Asr(model, request, samples, hotwords)
            }
            // The padded samples are used only for decoding; every duration below is computed from
            // the original sample count.
            val decodeSamples = appendParakeetTrailingSilence(samples)

            // With no hotwords after normalization, ensureRecognizer returns the cached greedy
            // recognizer and a single decode is done.
            if (hotwords.isEmpty()) {
                val recognizer = ensureRecognizer(model, hotwords, request.hotwordsScore, request.threads, request.beamSize)
                val text = decode(recognizer, decodeSamples, hotwords)
                return@synchronized transcriptionResult(
                    text = text,
                    originalSampleCount = samples.size,
                    metadata = mapOf(
                        "parakeet_decode_method" to "greedy_search",
                        "parakeet_hotword_count" to "0",
                        "parakeet_tail_padding_ms" to "1000",
                        "parakeet_greedy_fallback" to "false",
                    ),
                )
            }

            // The hotword decode may throw, for example when bpe.vocab is missing; the failure is
            // captured so the greedy decode can still supply text.
            val contextualAttempt = runCatching {
                val recognizer = ensureRecognizer(model, hotwords, request.hotwordsScore, request.threads, request.beamSize)
                decode(recognizer, decodeSamples, hotwords)
            }
            // A failed contextual decode counts as empty text, and its assessment is forced to
            // fallback with reason contextual_decoder_error and zero word and voiced counts.
            val contextualText = contextualAttempt.getOrDefault("")
            val contextualAssessment = if (contextualAttempt.isFailure) {
                ParakeetContextualDecodingGuard.Assessment(
                    suspicious = true,
                    reason = "contextual_decoder_error",
                    wordCount = 0,
                    audioDurationMs = parakeetOriginalDurationMs(samples.size),
                    voicedDurationMs = 0L,
                )
            } else {
                ParakeetContextualDecodingGuard.assess(contextualText, samples)
            }

            // The greedy decode always runs on the hotword path so select can compare both texts;
            // its failure also turns into empty text.
            val greedyAttempt = runCatching {
                val recognizer = ensureRecognizer(model, emptyList(), request.hotwordsScore, request.threads, request.beamSize)
                decode(recognizer, decodeSamples, emptyList())
            }
            val greedyText = greedyAttempt.getOrDefault("")
            // select alone decides the returned text and whether greedy was used; the assessment
            // above only feeds the metadata.
            val selection = ParakeetContextualDecodingGuard.select(
                contextualText = contextualText,
                greedyText = greedyText,
                hotwords = hotwords,
            )

            transcriptionResult(
                text = selection.text,
                originalSampleCount = samples.size,
                metadata = buildMap {
                    put("parakeet_decode_method", if (selection.usedGreedyFallback) "greedy_search" else "modified_beam_search")
                    put("parakeet_hotword_count", hotwords.size.toString())
                    put("parakeet_hotwords_score", request.hotwordsScore.toString())
                    put("parakeet_tail_padding_ms", "1000")
                    put("parakeet_greedy_fallback", selection.usedGreedyFallback.toString())
                    put("parakeet_greedy_comparison", "true")
                    put("parakeet_contextual_word_count", contextualAssessment.wordCount.toString())
                    put("parakeet_audio_duration_ms", contextualAssessment.audioDurationMs.toString())
                    put("parakeet_voiced_duration_ms", contextualAssessment.voicedDurationMs.toString())
                    if (selection.usedGreedyFallback) {
                        // When greedy wins without a guard reason, the fallback reason is recorded
                        // as contextual_less_complete_than_greedy.
                        put("parakeet_fallback_reason", contextualAssessment.reason ?: "contextual_less_complete_than_greedy")
                    }
                    contextualAssessment.reason?.let { put("parakeet_contextual_guard_reason", it) }
                    put("parakeet_greedy_word_count", ParakeetContextualDecodingGuard.countWords(greedyText).toString())
                    // Only the exception class name is recorded, or error when it has none, so
                    // decoder failures show up in metadata instead of failing the result.
                    contextualAttempt.exceptionOrNull()?.let { put("parakeet_contextual_error", it::class.simpleName ?: "error") }
                    greedyAttempt.exceptionOrNull()?.let { put("parakeet_greedy_error", it::class.simpleName ?: "error") }
                },
            )
        }
    }

    /**
     * Runs the loaded Nemotron streaming recognizer over a request's audio and turns its output into a
     * flow of transcription events. Under streamingLock it feeds the samples in fixed-size frames and
     * drains every ready decode step after each frame. It emits a Partial only when the trimmed text
     * changes, and a Progress event after each frame. After the last frame it finishes the stream with
     * tail padding, drains what is left, then emits Progress 1.0 and Completed. Any failure other than
     * cancellation becomes a single Failed event.
     */
    override fun transcribeStreaming(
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
                            cursor + NemotronStreamingFrameSamples,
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
                    stream.finishWithTailPadding()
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
                                model = model,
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
                        recoveryAction = "Retry with the Nemotron model loaded, or use batch transcription.",
                        diagnosticData = mapOf("engineId" to request.engineId, "modelId" to request.modelId),
                    ),
                ),
            )
        }
    }

    override fun transcribePcmStreaming(request: SttTranscriptionRequest, chunks: Flow<ByteArray>): Flow<SttTranscriptionEvent> = flow {
        transcribePcmStreamingBlock(request, chunks, this)
    }

    private fun buildNemotronRecognizer(model: OnlineLoadedModel): OnlineRecognizer {
        val featConfig = FeatureConfig().apply {
            sampleRate = 16_000
            // The Nemotron model reads 128-bin features, unlike the 80-bin offline recognizer.
            featureDim = NemotronFeatureDim
            dither = 0.0f
        }
        val modelConfig = OnlineModelConfig().apply {
            transducer.encoder = model.encoderPath
            transducer.decoder = model.decoderPath
            transducer.joiner = model.joinerPath
            tokens = model.tokensPath
            numThreads = model.intraOpThreads
            provider = "cpu"
            debug = false
        }
        return OnlineRecognizer(config = OnlineRecognizerConfig().apply {
            this.featConfig = featConfig
            this.modelConfig = modelConfig
            decodingMethod = "greedy_search"
            // Endpointing is off, so the stream keeps one running hypothesis until inputFinished
            // is called.
            enableEndpoint = false
        })
    }

    private fun transcribeNemotronBatch(model: OnlineLoadedModel, request: SttTranscriptionRequest): SttTranscriptionResult {
        // Runs inside transcribe's runCatching, so rejected hotwords or beam size come back as a
        // failed Result rather than a thrown exception.
        rejectUnsupportedNemotronOptions(request)
        val samples = samplesOf(request)
        val recognizer = onlineRecognizer ?: error("Nemotron recognizer not loaded")
        val stream = createNemotronStream(recognizer, request)
        val text = try {
            stream.acceptWaveform(samples, sampleRate = 16_000)
            stream.finishWithTailPadding()
            while (recognizer.isReady(stream)) recognizer.decode(stream)
            recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
        // The sample count excludes the leading and trailing silence added around the audio.
        return nemotronResult(text, samples.size, model, request)
    }

    private fun samplesOf(request: SttTranscriptionRequest): FloatArray = when (val source = request.audioSource) {
        is SttAudioSource.FilePath -> decodeWavToFloatArray(
            java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(source.path.toString())),
        )
        is SttAudioSource.PcmFrames -> decodePcmFramesToFloatArray(source)
    }

    internal fun createNemotronStream(recognizer: OnlineRecognizer, request: SttTranscriptionRequest) =
        recognizer.createStream().also { stream ->
            nemotronLanguageOption(request.languageHint)?.let { stream.setOption("language", it) }
            // Each new online stream starts with 8000 samples, half a second, of silence before
            // any real audio.
            stream.acceptWaveform(FloatArray(NemotronLeadPaddingSamples), sampleRate = 16_000)
        }

    internal fun nemotronResult(
        text: String,
        sampleCount: Int,
        model: OnlineLoadedModel,
        request: SttTranscriptionRequest,
    ) = SttTranscriptionResult(
        text = text,
        segments = listOf(SttTranscriptionSegment(text, 0L, parakeetOriginalDurationMs(sampleCount))),
        detectedLanguage = nemotronLanguageOption(request.languageHint),
        engineMetadata = mapOf(
            "parakeet_model_family" to "nemotron_streaming",
            "parakeet_decode_method" to "greedy_search",
            "nemotron_feature_dim" to "128",
            "nemotron_frame_ms" to "160",
            "nemotron_num_threads" to model.intraOpThreads.toString(),
        ),
    )

    private fun transcribeQwen3Asr(
        model: LoadedModel,
        request: SttTranscriptionRequest,
        samples: FloatArray,
        hotwords: List<String>,
    ): SttTranscriptionResult {
        // Qwen3-ASR always uses the greedy recognizer; hotwords go in as a per-stream option
        // below, because ensureRecognizer refuses hotword recognizers for this family.
        val recognizer = ensureRecognizer(model, emptyList(), request.hotwordsScore, request.threads, request.beamSize)
        // A blank or auto hint, in any letter case, is treated as no language and is not set on
        // the stream.
        val language = request.languageHint?.takeIf { it.isNotBlank() && !it.equals("auto", ignoreCase = true) }
        val stream = recognizer.createStream()
        val text = try {
            if (language != null) stream.setOption("language", language)
            // Hotwords are passed as one comma-joined stream option.
            if (hotwords.isNotEmpty()) stream.setOption("hotwords", hotwords.joinToString(","))
            stream.acceptWaveform(samples, sampleRate = 16_000)
            recognizer.decode(stream)
            recognizer.getResult(stream).text
        } finally {
            stream.release()
        }
        return SttTranscriptionResult(
            text = text,
            segments = listOf(SttTranscriptionSegment(text, 0L, parakeetOriginalDurationMs(samples.size))),
            detectedLanguage = language,
            engineMetadata = buildMap {
                put("parakeet_model_family", "qwen3_asr")
                put("parakeet_decode_method", "greedy_search")
                put("parakeet_hotword_count", hotwords.size.toString())
                put("parakeet_tail_padding_ms", "0")
                if (language != null) put("qwen3_language_hint", language)
            },
        )
    }

    /** Runs one decode on an already-built recognizer. */
    private fun decode(rec: OfflineRecognizer, samples: FloatArray, hotwords: List<String>): String {
        val stream = if (hotwords.isEmpty()) {
            rec.createStream()
        } else {
            // One hotword per segment, joined by '/'.
            rec.createStream(hotwords.joinToString("/"))
        }
        try {
            stream.acceptWaveform(samples, sampleRate = 16_000)
            rec.decode(stream)
            return rec.getResult(stream).text
        } finally {
            stream.release()
        }
    }

    /**
     * Shared by the transducer and streaming paths; it always reports en as the detected language
     * and one segment covering the whole input.
     */
    private fun transcriptionResult(
        text: String,
        originalSampleCount: Int,
        metadata: Map<String, String>,
    ): SttTranscriptionResult = SttTranscriptionResult(
        text = text,
        segments = listOf(
            SttTranscriptionSegment(
                text = text,
                startMs = 0L,
                endMs = parakeetOriginalDurationMs(originalSampleCount),
            ),
        ),
        detectedLanguage = "en",
        engineMetadata = metadata,
    )

    /**
     * Returns the cached recognizer for the greedy or the hotword path, rebuilding it when
     * the hotword score, thread count or beam size differs from what it was built with.
     */
    private fun ensureRecognizer(
        model: LoadedModel,
        hotwords: List<String>,
        hotwordsScore: Float,
        threads: Int?,
        beamSize: Int?,
    ): OfflineRecognizer {
        // An empty list selects the greedy cache slot and a non-empty one the contextual slot;
        // each slot is checked and rebuilt on its own.
        val needsHotwords = hotwords.isNotEmpty()
        // Only transducer models can build a hotword recognizer; other families must pass hotwords
        // per stream.
        require(!needsHotwords || model.family == ParakeetModelFamily.TRANSDUCER) {
            "Contextual biasing via a hotword recognizer is transducer-only; ${model.family} " +
                "must pass hotwords as a per-stream option"
        }
        // Hotword decoding needs the bpe.vocab found next to the tokens file at load time.
        check(!needsHotwords || model.bpeVocabPath != null) {
            "Hotword biasing was requested but no 'bpe.vocab' was found next to the model tokens " +
                "(${model.tokensPath}). Generate it from the NeMo tokenizer " +
                "(scripts/nemo/generate_bpe_vocab.py) and place it beside parakeet-tokens.txt."
        }

        val cached = if (needsHotwords) contextualRecognizer else greedyRecognizer
        val sameThreads = cached?.threads == threads
        val sameWidth = cached?.beamSize == beamSize
        // A contextual entry built with score 1.5, null threads and beam 4 is reused only when the
        // request matches all three; a request with score 2.0 rebuilds it.
        if (cached != null && (!needsHotwords || cached.hotwordsScore == hotwordsScore) && sameThreads && sameWidth) {
            return cached.recognizer
        }

        // The old native recognizer is released and the slot cleared before rebuilding, so if the
        // build throws the slot stays empty and the next call builds again.
        cached?.recognizer?.release()
        if (needsHotwords) contextualRecognizer = null else greedyRecognizer = null

        val rebuilt = buildRecognizer(model, needsHotwords, hotwordsScore, threads, beamSize)
        val entry = CachedRecognizer(
            recognizer = rebuilt,
            hotwordsScore = if (needsHotwords) hotwordsScore else Float.NaN,
            threads = threads,
            beamSize = beamSize,
        )
        if (needsHotwords) contextualRecognizer = entry else greedyRecognizer = entry
        return rebuilt
    }

    /**
     * Returns the absolute path of bpe.vocab in the tokens file's directory, or null when the path
     * has no parent or that file is absent.
     */
    private fun resolveBpeVocab(tokensPath: String): String? {
        val dir = File(tokensPath).parentFile ?: return null
        return File(dir, "bpe.vocab").takeIf { it.isFile }?.absolutePath
    }

    /**
     * Releases every native recognizer before dropping the references, then clears both model
     * specs so the next transcribe fails until loadModel runs again.
     */
    override fun close() = synchronized(lock) {
        greedyRecognizer?.recognizer?.release()
        contextualRecognizer?.recognizer?.release()
        onlineRecognizer?.release()
        greedyRecognizer = null
        contextualRecognizer = null
        onlineRecognizer = null
        loaded = null
        onlineLoaded = null
    }

    /**
     * An explicit runtime option takes precedence over an artifact URI with the matching id.
     */
    private fun path(descriptor: SttModelDescriptor, option: String, artifactId: String): String? =
        descriptor.runtimeOptions[option]
            ?: descriptor.artifacts.firstOrNull { it.id == artifactId }?.uri

    private fun requirePath(descriptor: SttModelDescriptor, option: String, artifactId: String): String =
        path(descriptor, option, artifactId)
            ?: error("Missing $option in model descriptor runtimeOptions or artifacts")

    /** A built recognizer plus the parameters it was built against, for cache invalidation. */
    private data class CachedRecognizer(
        val recognizer: OfflineRecognizer,
        val hotwordsScore: Float,
        val threads: Int?,
        val beamSize: Int?,
    )

    /**
     * Which nullable paths are set depends on family: transducers carry joiner, tokens and
     * optional bpe.vocab, while Qwen3-ASR carries the conv frontend and tokenizer directory.
     */
    private data class LoadedModel(
        val family: ParakeetModelFamily,
        val encoderPath: String,
        val decoderPath: String,
        val joinerPath: String?,
        val tokensPath: String?,
        val convFrontendPath: String?,
        val tokenizerDirPath: String?,
        val intraOpThreads: Int,
        val bpeVocabPath: String?,
    )

    /**
     * Every path is required because the Nemotron online recognizer is always built as a
     * transducer.
     */
    internal data class OnlineLoadedModel(
        val encoderPath: String,
        val decoderPath: String,
        val joinerPath: String,
        val tokensPath: String,
        val intraOpThreads: Int,
    )
}
