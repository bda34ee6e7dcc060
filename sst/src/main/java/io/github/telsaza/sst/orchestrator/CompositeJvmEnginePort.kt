/*
 * Exposes two local speech-to-text engines, one built on whisper.cpp and one on Parakeet ONNX,
 * through a single SttEnginePort for JVM desktop hosts. listModels merges both catalogs. prepare,
 * unloadModel and deleteModel look an id up in the whisper catalog first and only then in the
 * Parakeet one, while the transcription and benchmark calls choose an engine from the engineId
 * string stored in the resolved model. The SttEngineResolvedModel returned by prepare is the
 * handle those later calls take, so prepare comes before any transcription. close releases both
 * engines, and after that the instance should not be used.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.audio.capture.SttWhisperWavValidator
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalModelOption
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalResolvedModel
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetLocalSpeechToText
import io.github.telsaza.sst.engine.parakeetonnx.ParakeetModelFamily
import io.github.telsaza.sst.engine.parakeetonnx.createDefaultParakeetLocalSpeechToText
import io.github.telsaza.sst.engine.parakeetonnx.defaultParakeetLocalModelCatalog
import io.github.telsaza.sst.engine.parakeetonnx.parakeetLocalModelDirectory
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalModelOption
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalPreset
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalResolvedModel
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalSpeechToText
import io.github.telsaza.sst.engine.whispercpp.createDefaultWhisperLocalSpeechToText
import io.github.telsaza.sst.engine.whispercpp.whisperLocalModelDirectory
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import okio.FileSystem

/**
 * Both engines are built once per instance from the same optional HTTP client factory, which is
 * passed to each unchanged.
 */
internal class CompositeJvmEnginePort(
    httpClientFactory: (() -> HttpClient)?,
) : SttEnginePort {
    internal val whisperStt: WhisperLocalSpeechToText =
        createDefaultWhisperLocalSpeechToText(httpClientFactory)
    internal val parakeetStt: ParakeetLocalSpeechToText =
        createDefaultParakeetLocalSpeechToText(httpClientFactory = httpClientFactory)
    /**
     * Snapshot of the default Parakeet catalog taken at construction; only the streaming methods
     * read it, to check a model's family, while the other paths ask parakeetStt.listModels() on
     * every call.
     */
    private val parakeetStreamingCatalog = defaultParakeetLocalModelCatalog()
    override fun isSupported(): Boolean = true
    /**
     * Lazy, so the native-load check runs at most once, on the first listModels or prepare call
     * rather than at construction; Kotlin's default lazy is synchronized, so concurrent first
     * calls still evaluate it once.
     */
    private val whisperNativeLoadable: Boolean by lazy { isWhisperNativeLoadable() }

    /**
     * Evaluated on every read, so listModels calls the probe once for each model it maps.
     */
    private val desktopRuntimeBackends: Set<SttInferenceBackend>
        get() = DesktopSttRuntimeAcceleratorProbe.probe().availableBackends

    /**
     * On a host where the whisper native library cannot load, the whisper list is empty and only
     * Parakeet models appear; the returned order is always whisper models first, then Parakeet.
     */
    override suspend fun listModels(): List<SttEngineModel> {
        val whisperModels =
            if (!whisperNativeLoadable) {
                emptyList()
            } else {
                // Whisper install state is judged from the model's single file name.
                whisperStt.listModels().map {
                    it.toEngineModel(
                        platform = SttPlatformKind.JVM,
                        installed = whisperModelInstallState(it.fileName),
                        backends = desktopWhisperBackendCapabilities(),
                        runtimeBackends = desktopRuntimeBackends,
                    )
                }
            }
        // Parakeet install state is derived from the whole option, because a Parakeet model spans
        // several artifacts.
        val parakeetModels = parakeetStt.listModels().map {
            it.toEngineModel(
                platform = SttPlatformKind.JVM,
                installed = parakeetModelInstallState(it),
                backends = desktopParakeetBackendCapabilities(),
                runtimeBackends = desktopRuntimeBackends,
            )
        }
        return whisperModels + parakeetModels
    }

    override suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SttEngineSetupEvent) -> Unit,
    ): Result<SttEngineResolvedModel> {
        // Cancellation propagates; any other failure becomes a failed Result.
        try {
            // The whisper catalog is searched first, so an id present in both catalogs always
            // resolves to whisper.
            val whisperModel = whisperStt.listModels().firstOrNull { model -> model.id == modelId }
            if (whisperModel != null) {
                // A known whisper model on a host without the native library fails here; the
                // IllegalStateException from error becomes a failed Result, and there is no
                // fallback to Parakeet.
                if (!whisperNativeLoadable) {
                    error("The whisper.cpp native library is unavailable on this JVM host.")
                }
                return prepareWhisper(
                    selected = whisperModel,
                    inferenceBackend = inferenceBackend,
                    onProgress = onProgress,
                )
            }
            // An id found in neither catalog ends as a failed Result carrying the "Unknown STT
            // model" message.
            val parakeetModel = parakeetStt.listModels().firstOrNull { model -> model.id == modelId }
                ?: error("Unknown STT model: $modelId")
            return prepareParakeet(
                selected = parakeetModel,
                inferenceBackend = inferenceBackend,
                onProgress = onProgress,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    private suspend fun prepareWhisper(
        selected: WhisperLocalModelOption,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SttEngineSetupEvent) -> Unit,
    ): Result<SttEngineResolvedModel> {
        try {
            // Declared outside coroutineScope because it is assigned inside the lambda;
            // coroutineScope returns only after its block and any children started on the passed
            // scope finish, so resolved is set before it is read below, and if resolution throws,
            // the exception leaves before any read.
            lateinit var resolved: WhisperLocalResolvedModel
            coroutineScope {
                resolved = resolveWhisperModel(
                    selected = selected,
                    preferredBackend = inferenceBackend,
                    reportEvent = onProgress,
                )
            }
            val resolvedBackend = resolved.selectedInferenceBackend
            // A missing fallback reason is replaced by fixed text, so this method always fills the
            // field.
            val backendFallbackReason = resolved.backendFallbackReason ?: "Whisper backend prepared"
            // The selection source is FALLBACK when the engine reports a fallback or when CPU was
            // chosen, and BENCHMARK otherwise. For example, requesting CPU and getting CPU without
            // a fallback flag still gives FALLBACK, while a non-CPU backend chosen without
            // fallback gives BENCHMARK.
            val backendSelectionSource = when {
                resolved.backendFallbackUsed -> SttBackendSelectionSource.FALLBACK
                resolvedBackend == SttInferenceBackend.CPU -> SttBackendSelectionSource.FALLBACK
                else -> SttBackendSelectionSource.BENCHMARK
            }
            return Result.success(
                SttEngineResolvedModel(
                    id = resolved.id,
                    displayName = resolved.displayName,
                    engineId = resolved.engineId,
                    version = resolved.version,
                    localModelPath = resolved.localModelPath,
                    languageHint = resolved.languageHint,
                    selectedInferenceBackend = resolvedBackend,
                    backendSelectionReason = backendFallbackReason,
                    backendSelectionSource = backendSelectionSource,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    private suspend fun prepareParakeet(
        selected: ParakeetLocalModelOption,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SttEngineSetupEvent) -> Unit,
    ): Result<SttEngineResolvedModel> {
        try {
            lateinit var resolved: ParakeetLocalResolvedModel
            // The same scope pattern as prepareWhisper: resolved is assigned inside coroutineScope
            // and read only after it returns.
            coroutineScope {
                resolved = resolveParakeetModel(
                    selected = selected,
                    preferredBackend = inferenceBackend,
                    reportEvent = onProgress,
                )
            }
            // Parakeet stores its encoder path as localModelPath and keeps executionMode, which
            // the transcription calls later pass to decodeLanguageHint.
            return Result.success(
                SttEngineResolvedModel(
                    id = resolved.id,
                    displayName = resolved.displayName,
                    engineId = resolved.engineId,
                    version = resolved.version,
                    localModelPath = resolved.encoderPath,
                    languageHint = resolved.languageHint,
                    selectedInferenceBackend = resolved.selectedInferenceBackend,
                    backendSelectionReason = resolved.backendFallbackReason ?: "Parakeet backend prepared",
                    backendSelectionSource = when {
                        resolved.backendFallbackUsed -> SttBackendSelectionSource.FALLBACK
                        resolved.selectedInferenceBackend == SttInferenceBackend.CPU -> SttBackendSelectionSource.FALLBACK
                        else -> SttBackendSelectionSource.BENCHMARK
                    },
                    executionMode = resolved.executionMode,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    /**
     * Prepares the whisper model for the preferred backend while progress is reported, and
     * returns the engine's resolved model; a failed prepare is rethrown.
     */
    private suspend fun resolveWhisperModel(
        selected: WhisperLocalModelOption,
        preferredBackend: SttInferenceBackend,
        reportEvent: suspend (SttEngineSetupEvent) -> Unit,
    ): WhisperLocalResolvedModel {
        val resolved = Ref.ObjectRef<WhisperLocalResolvedModel>()
        prepareWhisperWithProgress(this, resolved, selected, preferredBackend, reportEvent)
        return resolved.element
    }

    /**
     * Prepares the Parakeet model for the preferred backend while its setup events are relayed,
     * and returns the engine's resolved model; a failed prepare is rethrown.
     */
    private suspend fun resolveParakeetModel(
        selected: ParakeetLocalModelOption,
        preferredBackend: SttInferenceBackend,
        reportEvent: suspend (SttEngineSetupEvent) -> Unit,
    ): ParakeetLocalResolvedModel {
        val resolved = Ref.ObjectRef<ParakeetLocalResolvedModel>()
        prepareParakeetSetup(resolved, selected, preferredBackend, reportEvent)
        return resolved.element
    }

    /**
     * Only the exact engineId "whispercpp" goes to whisper; every other id is treated as Parakeet.
     * The whisper resolved model is rebuilt from the stored fields with the BALANCED preset fixed.
     * The Parakeet branch looks the id up again, and if the model is absent, error throws an
     * IllegalStateException out of this call instead of returning a failed Result.
     */
    override suspend fun transcribe(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Result<SttTranscriptionResult> =
        if (model.engineId == "whispercpp") {
            whisperStt.transcribeFile(
                model = WhisperLocalResolvedModel(
                    id = model.id,
                    displayName = model.displayName,
                    preset = WhisperLocalPreset.BALANCED,
                    engineId = model.engineId,
                    version = model.version,
                    localModelPath = model.localModelPath,
                    languageHint = model.languageHint,
                    selectedInferenceBackend = model.selectedInferenceBackend,
                ),
                audioAbsolutePath = audioAbsolutePath,
                options = options.copy(
                    languageHint = decodeLanguageHint(
                        engineId = model.engineId,
                        languageHint = options.languageHint,
                        executionMode = model.executionMode,
                    ),
                ),
            )
        } else {
            // The stored model does not keep every Parakeet artifact, so the catalog option is
            // fetched again and merged with it by parakeetResolvedModel.
            val selected = parakeetStt.listModels().firstOrNull { it.id == model.id }
                ?: error("Unresolved Parakeet model in active transcription: ${model.id}")
            parakeetStt.transcribeFile(
                model = parakeetResolvedModel(model, selected),
                audioAbsolutePath = audioAbsolutePath,
                languageHint = decodeLanguageHint(
                    engineId = model.engineId,
                    languageHint = options.languageHint,
                    executionMode = model.executionMode,
                ),
                timestampMode = options.timestampMode,
                hotwords = options.hotwords,
                hotwordsScore = options.hotwordsScore,
                threads = options.threads,
                beamSize = options.beamSize,
            )
        }

    /**
     * Native streaming is used only for Parakeet models whose construction-time catalog entry has
     * the NEMOTRON_STREAMING family. Whisper models, ids missing from that snapshot and other
     * Parakeet families all get the SttEnginePort default implementation through super.
     */
    override fun transcribeStreaming(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> {
        if (model.engineId != "parakeet-onnx") {
            return super.transcribeStreaming(model, audioAbsolutePath, options)
        }
        val selected = parakeetStreamingCatalog.firstOrNull { it.id == model.id }
            ?: return super.transcribeStreaming(model, audioAbsolutePath, options)
        if (selected.family != ParakeetModelFamily.NEMOTRON_STREAMING) {
            return super.transcribeStreaming(model, audioAbsolutePath, options)
        }
        return parakeetStt.transcribeFileStreaming(
            model = parakeetResolvedModel(model, selected),
            audioAbsolutePath = audioAbsolutePath,
            languageHint = decodeLanguageHint(
                engineId = model.engineId,
                languageHint = options.languageHint,
                executionMode = model.executionMode,
            ),
            timestampMode = options.timestampMode,
            hotwords = options.hotwords,
            hotwordsScore = options.hotwordsScore,
            threads = options.threads,
            beamSize = options.beamSize,
        )
    }

    /**
     * This follows the same routing rule as transcribeStreaming, but the catalog lookup comes
     * before the engineId check, so an unknown id goes to super without its engineId being
     * inspected.
     */
    override fun transcribePcmStreaming(
        model: SttEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> {
        val selected = parakeetStreamingCatalog.firstOrNull { it.id == model.id }
            ?: return super.transcribePcmStreaming(model, chunks, sampleRateHz, channels, options)
        if (model.engineId != "parakeet-onnx" ||
            selected.family != ParakeetModelFamily.NEMOTRON_STREAMING
        ) {
            return super.transcribePcmStreaming(model, chunks, sampleRateHz, channels, options)
        }
        return parakeetStt.transcribePcmStreaming(
            model = parakeetResolvedModel(model, selected),
            chunks = chunks,
            sampleRateHz = sampleRateHz,
            channels = channels,
            languageHint = decodeLanguageHint(
                engineId = model.engineId,
                languageHint = options.languageHint,
                executionMode = model.executionMode,
            ),
            timestampMode = options.timestampMode,
            hotwords = options.hotwords,
            hotwordsScore = options.hotwordsScore,
            threads = options.threads,
            beamSize = options.beamSize,
        )
    }

    /**
     * This is false only for whisper, matching transcribePcm, which rejects whisper models, so
     * callers can test it before handing over in-memory audio.
     */
    override fun supportsInMemoryPcm(model: SttEngineResolvedModel): Boolean =
        model.engineId != "whispercpp"

    override suspend fun transcribePcm(
        model: SttEngineResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions,
    ): Result<SttTranscriptionResult> {
        if (model.engineId == "whispercpp") {
            // Whisper models get a failed Result with UnsupportedOperationException, not a thrown
            // exception.
            return Result.failure(
                UnsupportedOperationException(
                    "In-memory PCM transcription is not supported by the whisper.cpp engine",
                ),
            )
        }
        // As in transcribe, a Parakeet id missing from the current catalog throws here rather than
        // returning a failed Result.
        val selected = parakeetStt.listModels().firstOrNull { it.id == model.id }
            ?: error("Unresolved Parakeet model in active transcription: ${model.id}")
        return parakeetStt.transcribePcm(
            model = parakeetResolvedModel(model, selected),
            pcm16Le = pcm16Le,
            sampleRateHz = sampleRateHz,
            channels = channels,
            languageHint = decodeLanguageHint(
                engineId = model.engineId,
                languageHint = options.languageHint,
                executionMode = model.executionMode,
            ),
            timestampMode = options.timestampMode,
            hotwords = options.hotwords,
            hotwordsScore = options.hotwordsScore,
            threads = options.threads,
            beamSize = options.beamSize,
        )
    }

    /**
     * This measures one backend by preparing the model afresh for that backend and transcribing
     * the sample file; only the id and languageHint of the given model are used. The engine is
     * chosen by engineId, as in transcribe, and both branches compute the same fields.
     */
    override suspend fun benchmark(
        model: SttEngineResolvedModel,
        backend: SttInferenceBackend,
        sampleAudioPath: String,
    ): Result<SttBenchmarkResult> {
        val measured: Result<SttBenchmarkResult> = try {
            // Both engines' samples go through the same WAV validation to get the clip length; the
            // duration is raised to at least 1 ms, so the duration handed to
            // sttBenchmarkRealtimeFactor is never zero.
            val durationMs = SttWhisperWavValidator.validateWhisperInputFile(
                path = sampleAudioPath,
            ).durationMs.coerceAtLeast(1L)
            val benchmarkResult = if (model.engineId == "whispercpp") {
                val selected = whisperStt.listModels().firstOrNull { it.id == model.id }
                    ?: error("Unknown STT model: ${model.id}")
                val resolvedForBackend = whisperStt.prepare(
                    option = selected,
                    inferenceBackend = backend,
                ).getOrThrow()
                // The timer starts after prepare, so latency covers transcription only, measured
                // by the wall clock and raised to at least 1 ms.
                val startedAt = System.currentTimeMillis()
                val text = whisperStt.transcribeFile(
                    model = resolvedForBackend,
                    audioAbsolutePath = sampleAudioPath,
                    options = SttTranscribeOptions(languageHint = model.languageHint),
                ).getOrThrow().text
                val latency = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                // A run counts as stable when the text is not blank and either CPU was requested
                // or prepare really selected the requested backend. For example, if a non-CPU
                // backend is requested and prepare falls back to CPU, selectedBackendStable is
                // false, so stable and approved are false and the failure reason
                // names that backend.
                val selectedBackendStable = backend == SttInferenceBackend.CPU ||
                    resolvedForBackend.selectedInferenceBackend == backend
                val stable = text.isNotBlank() && selectedBackendStable
                SttBenchmarkResult(
                    backend = backend,
                    latencyMs = latency,
                    realtimeFactor = sttBenchmarkRealtimeFactor(
                        latencyMs = latency,
                        audioDurationMs = durationMs,
                    ),
                    stable = stable,
                    approved = stable,
                    failureReason = if (stable) {
                        null
                    } else {
                        "Benchmark did not produce stable output on backend $backend."
                    },
                    measuredAtEpochMs = System.currentTimeMillis(),
                )
            } else {
                val selected = parakeetStt.listModels().firstOrNull { it.id == model.id }
                    ?: error("Unknown STT model: ${model.id}")
                val resolvedForBackend = parakeetStt.prepare(
                    option = selected,
                    inferenceBackend = backend,
                ).getOrThrow()
                val startedAt = System.currentTimeMillis()
                val text = parakeetStt.transcribeFile(
                    model = resolvedForBackend,
                    audioAbsolutePath = sampleAudioPath,
                    languageHint = model.languageHint,
                ).getOrThrow().text
                val latency = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                // The Parakeet branch applies the same stability rule; the only difference from
                // whisper is that the language hint is passed directly instead of through
                // SttTranscribeOptions.
                val selectedBackendStable = backend == SttInferenceBackend.CPU ||
                    resolvedForBackend.selectedInferenceBackend == backend
                val stable = text.isNotBlank() && selectedBackendStable
                SttBenchmarkResult(
                    backend = backend,
                    latencyMs = latency,
                    realtimeFactor = sttBenchmarkRealtimeFactor(
                        latencyMs = latency,
                        audioDurationMs = durationMs,
                    ),
                    stable = stable,
                    approved = stable,
                    failureReason = if (stable) {
                        null
                    } else {
                        "Benchmark did not produce stable output on backend $backend."
                    },
                    measuredAtEpochMs = System.currentTimeMillis(),
                )
            }
            Result.success(benchmarkResult)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Every failure except cancellation, which was rethrown above, becomes a successful result
        // with Long.MAX_VALUE latency, infinite real-time factor and no approval, using the
        // exception message or "Benchmark failed" as the reason.
        return measured.recoverCatching {
            SttBenchmarkResult(
                backend = backend,
                latencyMs = Long.MAX_VALUE,
                realtimeFactor = Double.POSITIVE_INFINITY,
                stable = false,
                approved = false,
                failureReason = it.message ?: "Benchmark failed",
                measuredAtEpochMs = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Whisper is checked first. An id found in neither catalog counts as success with nothing
     * unloaded, unlike deleteModel, which fails for unknown ids.
     */
    override suspend fun unloadModel(modelId: String): Result<Unit> {
        try {
            val whisperModel = whisperStt.listModels().firstOrNull { it.id == modelId }
            if (whisperModel != null) {
                whisperStt.unloadModel(modelId).getOrThrow()
                return Result.success(Unit)
            }
            parakeetStt.listModels().firstOrNull { it.id == modelId }
                ?: return Result.success(Unit)
            parakeetStt.unloadModel(modelId).getOrThrow()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    override suspend fun deleteModel(modelId: String): Result<Unit> {
        try {
            val whisperModel = whisperStt.listModels().firstOrNull { it.id == modelId }
            if (whisperModel != null) {
                val directory = whisperLocalModelDirectory()
                // A whisper model is a single file; mustExist = false lets a file that is already
                // missing still count as deleted.
                FileSystem.SYSTEM.delete(directory.resolve(whisperModel.fileName), mustExist = false)
                return Result.success(Unit)
            }
            val parakeetModel = parakeetStt.listModels().firstOrNull { it.id == modelId }
                ?: error("Unknown STT model: $modelId")
            val directory = parakeetLocalModelDirectory()
            // parakeetArtifactsToDelete picks the file names to remove from three inputs: the
            // target's artifact names, the artifact name lists of every other Parakeet model, and
            // an existence check that treats any error as a missing file. Only the names it
            // returns are deleted.
            val artifactsToDelete = parakeetArtifactsToDelete(
                target = parakeetModel.allArtifacts.map { artifact -> artifact.fileName },
                others = parakeetStt.listModels()
                    .filter { model -> model.id != modelId }
                    .map { model -> model.allArtifacts.map { artifact -> artifact.fileName } },
                exists = { fileName ->
                    runCatching {
                        FileSystem.SYSTEM.exists(directory.resolve(fileName))
                    }.getOrDefault(false)
                },
            )
            artifactsToDelete.forEach { fileName ->
                FileSystem.SYSTEM.delete(directory.resolve(fileName), mustExist = false)
            }
            // The parent directories of the model's artifacts, except the model directory itself,
            // are then removed on a best-effort basis. Files are deleted first so those
            // directories can be empty, and a failed directory delete, such as one that still
            // holds files, is ignored.
            parakeetModel.allArtifacts
                .mapNotNull { artifact -> directory.resolve(artifact.fileName).parent }
                .distinct()
                .filterNot { path -> path == directory }
                .forEach { path ->
                    runCatching {
                        FileSystem.SYSTEM.delete(path, mustExist = false)
                    }
                }
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    /**
     * Each engine is closed in its own runCatching, so a failure while closing whisper still lets
     * Parakeet close; errors from either are dropped.
     */
    override fun close() {
        runCatching { whisperStt.close() }
        runCatching { parakeetStt.close() }
    }

}
