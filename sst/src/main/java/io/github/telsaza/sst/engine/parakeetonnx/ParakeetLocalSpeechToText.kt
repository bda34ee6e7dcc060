/*
 * Turns a catalog entry into a loaded Parakeet model, then runs transcriptions against it through
 * the engine adapter. prepare() first asks the provisioner for the model files and checks that
 * every path it returned exists. It then builds an SttModelDescriptor, loads it and smoke-tests
 * it, retrying on CPU if an accelerated backend fails. Each stage is published on the setup
 * StateFlow. The transcription methods copy the fields of the resolved model into an
 * SttTranscriptionRequest and hand it to the adapter, either awaiting one result or returning its
 * event Flow.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttArtifactRole
import io.github.telsaza.sst.core.SttArtifactShape
import io.github.telsaza.sst.core.SttArtifactSpec
import io.github.telsaza.sst.core.SttAudioSource
import io.github.telsaza.sst.core.SttCapabilityProfile
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttDeviceClass
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttModelStorage
import io.github.telsaza.sst.core.SttRuntimeBackend
import io.github.telsaza.sst.core.SttTimestampMode
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * High-level facade for local Parakeet model operations.
 *
 * This class hides provisioning and runtime complexity from app-layer callers.
 */
public class ParakeetLocalSpeechToText(
    private val engineAdapter: ParakeetOnnxEngineAdapter,
    private val provisioner: ParakeetModelProvisioner,
    private val modelCatalog: List<ParakeetLocalModelOption> = defaultParakeetLocalModelCatalog(),
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val closeHook: () -> Unit = {}
) {
    // Holds the single latest setup event, starting at IDLE. Both emit() and the provisioner's
    // progress callback overwrite it, so collectors see only the most recent state, never a queue.
    private val _setup = MutableStateFlow(
        ParakeetLocalSetupEvent(state = ParakeetLocalSetupState.IDLE, progressFraction = null, message = "")
    )
    // Read-only view of _setup, so callers can observe setup progress but cannot change it.
    public val setup: StateFlow<ParakeetLocalSetupEvent> = _setup.asStateFlow()

    // Returns the catalog passed to the constructor as it is, with no file or network access.
    public suspend fun listModels(): List<ParakeetLocalModelOption> = modelCatalog

    public suspend fun prepare(
        option: ParakeetLocalModelOption,
        languageHint: String? = null,
        timestampMode: SttTimestampMode = SttTimestampMode.SEGMENT,
        inferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU
    ): Result<ParakeetLocalResolvedModel> {
        // Every setup step runs inside this try. Cancellation is rethrown so coroutine
        // cancellation still propagates. Any other Throwable becomes a failed Result, which the
        // fold below turns into a FAILED event.
        val prepared = try {
            // Rejects Nemotron on any non-CPU backend before anything is provisioned. The
            // exception is caught below and reported as FAILED.
            if (option.family == ParakeetModelFamily.NEMOTRON_STREAMING && inferenceBackend != SttInferenceBackend.CPU) {
                throw IllegalArgumentException("Nemotron is currently validated with the CPU inference backend only")
            }
            emit(ParakeetLocalSetupState.RESOLVING, null, "Resolving model files for ${option.displayName}")

            // Provisioner events are written straight into _setup. Between RESOLVING and
            // VERIFYING, observers therefore see whatever states and progress values the
            // provisioner reports. getOrThrow turns a provisioning failure into an exception for
            // the catch below.
            val paths = provisioner.ensureAvailable(option) { event ->
                _setup.value = event
            }.getOrThrow()

            emit(ParakeetLocalSetupState.VERIFYING, null, "Verifying model artifacts integrity")

            // Validate required paths
            val requiredPaths = listOf(
                "Encoder" to paths.encoder,
                "Decoder" to paths.decoder,
                "Joiner" to paths.joiner,
                "Tokens" to paths.tokens,
                "Conv frontend" to paths.convFrontend,
                "Tokenizer directory" to paths.tokenizerDirectory,
            )
            // A null path is skipped because that artifact is optional for this model. Only a path
            // that was returned but is absent on disk fails setup. For example, a Qwen3 model with
            // no joiner passes, but a tokens file listed and then deleted does not.
            for ((label, path) in requiredPaths) {
                if (path != null && !fileSystem.exists(path)) {
                    throw IllegalArgumentException("$label path missing: $path")
                }
            }

            // Model activation (backend compatibility check, context creation)
            val descriptor = parakeetDescriptor(option, paths, inferenceBackend)
            emit(ParakeetLocalSetupState.ACTIVATING, null, "Loading model context into ONNX Runtime")
            // The activated descriptor may differ from the requested one. If the accelerated
            // backend failed, it is the CPU descriptor, and the result fields below reflect that.
            val activationResult = activateDescriptorWithCpuFallback(descriptor, option, paths, inferenceBackend)
            val activatedDescriptor = activationResult.descriptor

            // READY is the only stage that reports a progress value, fixed at 1f. The earlier
            // stages emit null.
            emit(ParakeetLocalSetupState.READY, 1f, "Model ready: ${option.displayName}")

            // The languageHint argument wins over the option's own hint. selectedInferenceBackend
            // is taken from the activated descriptor, so after a fallback it reads CPU even though
            // another backend was asked for.
            Result.success(
                ParakeetLocalResolvedModel(
                    id = option.id,
                    displayName = option.displayName,
                    preset = option.preset,
                    engineId = option.engineId,
                    version = option.version,
                    encoderPath = paths.encoder.toString(),
                    decoderPath = paths.decoder.toString(),
                    joinerPath = paths.joiner?.toString(),
                    tokensPath = paths.tokens?.toString(),
                    convFrontendPath = paths.convFrontend?.toString(),
                    tokenizerDirectoryPath = paths.tokenizerDirectory?.toString(),
                    family = option.family,
                    languageHint = languageHint ?: option.languageHint,
                    executionMode = activatedDescriptor.capability.executionMode,
                    selectedInferenceBackend = activatedDescriptor.preferredInferenceBackend,
                    backendFallbackUsed = activationResult.fallbackUsed,
                    backendFallbackReason = activationResult.fallbackReason,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Only non-cancellation failures reach this point, so a cancelled prepare leaves setup at
        // its last published state and never emits FAILED. A failure with a null message is
        // reported as "Model setup failed".
        return prepared.fold(
            onSuccess = { Result.success(it) },
            onFailure = {
                emit(ParakeetLocalSetupState.FAILED, null, it.message ?: "Model setup failed")
                Result.failure(it)
            }
        )
    }

    // Runs on Dispatchers.Default and uses one session per call. The call creates the session,
    // then suspends until its final result arrives.
    public suspend fun transcribeFile(
        model: ParakeetLocalResolvedModel,
        audioAbsolutePath: String,
        languageHint: String? = null,
        timestampMode: SttTimestampMode = SttTimestampMode.SEGMENT,
        hotwords: List<String> = emptyList(),
        hotwordsScore: Float = 1.5f,
        threads: Int? = null,
        beamSize: Int? = null
    ): Result<SttTranscriptionResult> = withContext(Dispatchers.Default) {
        try {
            val request = SttTranscriptionRequest(
                engineId = model.engineId,
                modelId = model.id,
                version = model.version,
                audioSource = SttAudioSource.FilePath(audioAbsolutePath.toPath()),
                languageHint = languageHint ?: model.languageHint,
                timestampMode = timestampMode,
                hotwords = hotwords,
                hotwordsScore = hotwordsScore,
                threads = threads,
                beamSize = beamSize
            )
            // Both the session creation and its result are unwrapped with getOrThrow, so an error
            // at either step ends up as a failed Result and not as a thrown exception.
            val session = engineAdapter.createSession(request).getOrThrow()
            val result = session.awaitResult().getOrThrow()
            val text = result.text.trim()
            // A result whose text is non-blank after trimming is returned untouched, with its
            // original untrimmed text.
            val transcription = if (text.isNotEmpty()) {
                result
            } else {
                // Fall back to the segment texts when the combined text is blank
                val fromSegments = result.segments.joinToString(" ") { it.text.trim() }.trim()
                if (fromSegments.isEmpty()) {
                    // Blank text with blank or no segments counts as no speech and is returned as
                    // a failed Result.
                    throw IllegalStateException("No speech detected")
                }
                result.copy(text = fromSegments)
            }
            Result.success(transcription)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // Not suspending and not wrapped in a Result. The request is built when the method is called,
    // but errors, including an invalid path, only surface through the returned Flow. There is no
    // blank-text fallback here.
    public fun transcribeFileStreaming(
        model: ParakeetLocalResolvedModel,
        audioAbsolutePath: String,
        languageHint: String? = null,
        timestampMode: SttTimestampMode = SttTimestampMode.SEGMENT,
        hotwords: List<String> = emptyList(),
        hotwordsScore: Float = 1.5f,
        threads: Int? = null,
        beamSize: Int? = null
    ): Flow<SttTranscriptionEvent> {
        return engineAdapter.transcribeStreaming(
            SttTranscriptionRequest(
                engineId = model.engineId,
                modelId = model.id,
                version = model.version,
                audioSource = SttAudioSource.FilePath(audioAbsolutePath.toPath()),
                languageHint = languageHint ?: model.languageHint,
                timestampMode = timestampMode,
                hotwords = hotwords,
                hotwordsScore = hotwordsScore,
                threads = threads,
                beamSize = beamSize
            )
        )
    }

    // The request's PcmFrames source carries an empty byte array only to describe the format. The
    // audio itself arrives through the chunks flow, passed as pcm16Le. The 16 kHz mono defaults
    // match the only rate and channel layout the descriptor advertises.
    public fun transcribePcmStreaming(
        model: ParakeetLocalResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int = 16_000,
        channels: Int = 1,
        languageHint: String? = null,
        timestampMode: SttTimestampMode = SttTimestampMode.SEGMENT,
        hotwords: List<String> = emptyList(),
        hotwordsScore: Float = 1.5f,
        threads: Int? = null,
        beamSize: Int? = null
    ): Flow<SttTranscriptionEvent> {
        return engineAdapter.transcribePcmStreaming(
            request = SttTranscriptionRequest(
                engineId = model.engineId,
                modelId = model.id,
                version = model.version,
                audioSource = SttAudioSource.PcmFrames(sampleRateHz = sampleRateHz, channels = channels, pcm16Le = ByteArray(0)),
                languageHint = languageHint ?: model.languageHint,
                timestampMode = timestampMode,
                hotwords = hotwords,
                hotwordsScore = hotwordsScore,
                threads = threads,
                beamSize = beamSize
            ),
            chunks = chunks
        )
    }

    // Same flow as transcribeFile, but the whole buffer is placed in the request source. Its
    // sample rate and channel count describe those bytes, so they must match how the audio was
    // actually encoded.
    public suspend fun transcribePcm(
        model: ParakeetLocalResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int = 16_000,
        channels: Int = 1,
        languageHint: String? = null,
        timestampMode: SttTimestampMode = SttTimestampMode.SEGMENT,
        hotwords: List<String> = emptyList(),
        hotwordsScore: Float = 1.5f,
        threads: Int? = null,
        beamSize: Int? = null
    ): Result<SttTranscriptionResult> = withContext(Dispatchers.Default) {
        try {
            val request = SttTranscriptionRequest(
                engineId = model.engineId,
                modelId = model.id,
                version = model.version,
                audioSource = SttAudioSource.PcmFrames(
                    sampleRateHz = sampleRateHz,
                    channels = channels,
                    pcm16Le = pcm16Le
                ),
                languageHint = languageHint ?: model.languageHint,
                timestampMode = timestampMode,
                hotwords = hotwords,
                hotwordsScore = hotwordsScore,
                threads = threads,
                beamSize = beamSize
            )
            val session = engineAdapter.createSession(request).getOrThrow()
            val result = session.awaitResult().getOrThrow()
            val text = result.text.trim()
            val transcription = if (text.isNotEmpty()) {
                result
            } else {
                // Fall back to the segment texts when the combined text is blank
                val fromSegments = result.segments.joinToString(" ") { it.text.trim() }.trim()
                // Same blank-text rule as transcribeFile: segment texts are joined with spaces, or
                // the call fails with "No speech detected".
                if (fromSegments.isEmpty()) throw IllegalStateException("No speech detected")
                result.copy(text = fromSegments)
            }
            Result.success(transcription)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // Passes the adapter's outcome through as a Result, rethrowing cancellation. Nothing in this
    // class's setup state changes.
    public suspend fun unloadModel(modelId: String): Result<Unit> = try {
        engineAdapter.unloadModel(modelId).getOrThrow()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // Each call has its own runCatching, so an exception from the adapter's close still lets
    // closeHook run. Exceptions from either are dropped.
    public fun close() {
        runCatching { engineAdapter.close() }
        runCatching { closeHook() }
    }

    // Replaces the current setup event. It never merges with the previous event, so progress
    // resets to whatever value is passed.
    private fun emit(state: ParakeetLocalSetupState, progress: Float?, message: String) {
        _setup.value = ParakeetLocalSetupEvent(state = state, progressFraction = progress, message = message)
    }

    // Activation counts as successful only if the model both loads and passes the adapter's
    // profile smoke test for that descriptor.
    private suspend fun activateDescriptorWithCpuFallback(
        descriptor: SttModelDescriptor,
        option: ParakeetLocalModelOption,
        paths: ParakeetResolvedPaths,
        requestedBackend: SttInferenceBackend
    ): ActivationResult {
        val initial = try {
            engineAdapter.loadModel(descriptor).getOrThrow()
            engineAdapter.runProfileSmokeTest(descriptor).getOrThrow()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (initial.isSuccess) {
            return ActivationResult(descriptor = descriptor, fallbackUsed = false, fallbackReason = null)
        }
        // When CPU was requested there is nothing to fall back to, so the original error is
        // rethrown and prepare reports it.
        if (requestedBackend == SttInferenceBackend.CPU) {
            initial.getOrThrow()
        }
        // The accelerated error's message is kept as the fallback reason returned to the caller.
        // The status message below names the backend that failed.
        val reason = initial.exceptionOrNull()?.message ?: "Accelerated backend activation failed"
        emit(
            ParakeetLocalSetupState.ACTIVATING,
            null,
            "Backend $requestedBackend failed; retrying CPU fallback"
        )
        // The CPU retry gets no try block of its own. If it fails, that error, not the accelerated
        // one, propagates to prepare and is reported as FAILED.
        val cpuDescriptor = parakeetDescriptor(option, paths, SttInferenceBackend.CPU)
        engineAdapter.loadModel(cpuDescriptor).getOrThrow()
        engineAdapter.runProfileSmokeTest(cpuDescriptor).getOrThrow()
        return ActivationResult(
            descriptor = cpuDescriptor,
            fallbackUsed = true,
            fallbackReason = reason
        )
    }

    // Carries the descriptor that actually activated, plus whether a CPU retry was needed and why.
    private data class ActivationResult(
        val descriptor: SttModelDescriptor,
        val fallbackUsed: Boolean,
        val fallbackReason: String?
    )

    // Builds the descriptor that the adapter loads: capabilities, device class, artifact locations
    // with on-disk sizes, and the runtime options string map.
    private fun parakeetDescriptor(
        option: ParakeetLocalModelOption,
        paths: ParakeetResolvedPaths,
        inferenceBackend: SttInferenceBackend
    ): SttModelDescriptor {
        /**
         * Family is checked before preset. A Qwen3 option is DESKTOP and a Nemotron option is
         * MOBILE_TIER_B whatever its preset. Otherwise FAST or BALANCED maps to MOBILE_TIER_A, and
         * any other preset maps to DESKTOP.
         */
        val deviceClass = when {
            option.family == ParakeetModelFamily.QWEN3_ASR -> SttDeviceClass.DESKTOP
            option.family == ParakeetModelFamily.NEMOTRON_STREAMING -> SttDeviceClass.MOBILE_TIER_B
            option.preset == ParakeetLocalPreset.FAST || option.preset == ParakeetLocalPreset.BALANCED ->
                SttDeviceClass.MOBILE_TIER_A
            else -> SttDeviceClass.DESKTOP
        }
        /**
         * Every artifact is first placed in the encoder's directory under its file name. The fixed
         * ids are put afterwards, so for "encoder", "decoder", "joiner", "tokens" and
         * "conv_frontend" the provisioner's resolved paths replace those guesses.
         */
        val artifactUriById = buildMap {
            option.allArtifacts.forEach { artifact ->
                val baseDir = modelDirectoryOf(paths)
                put(artifact.id, baseDir.resolve(artifact.fileName))
            }
            put("encoder", paths.encoder)
            put("decoder", paths.decoder)
            paths.joiner?.let { put("joiner", it) }
            paths.tokens?.let { put("tokens", it) }
            paths.convFrontend?.let { put("conv_frontend", it) }
        }
        return SttModelDescriptor(
            engineId = option.engineId,
            modelId = option.id,
            version = option.version,
            displayName = option.displayName,
            languages = option.languages.toList(),
            capability = SttCapabilityProfile(
                decoderFamily = when (option.family) {
                    // The when is exhaustive over the three families, so adding a family requires
                    // a new decoder mapping here.
                    ParakeetModelFamily.TRANSDUCER -> SttDecoderFamily.TDT
                    ParakeetModelFamily.QWEN3_ASR -> SttDecoderFamily.SEQ2SEQ
                    ParakeetModelFamily.NEMOTRON_STREAMING -> SttDecoderFamily.RNNT
                },
                executionMode = option.family.executionMode,
                supportsWordTimestamps = false,
                supportsLanguageAutoDetect = option.languageHint == "auto",
                requiresVad = false,
                runtimeBackend = SttRuntimeBackend.ONNX_RUNTIME,
                artifactShape = SttArtifactShape.MULTI_FILE,
                inputSampleRates = listOf(16_000),
                inputChannelModes = listOf("mono"),
                estimatedPeakRamMb = 1024,
                recommendedDeviceClass = deviceClass
            ),
            artifacts = option.allArtifacts.map { artifact ->
                val artifactPath = artifactUriById.getValue(artifact.id)
                // getValue cannot miss here, because the map above inserted a key for every
                // artifact in allArtifacts.
                SttArtifactSpec(
                    id = artifact.id,
                    role = artifact.kind.toArtifactRole(),
                    uri = artifactPath.toString(),
                    sha256 = artifact.sha256.orEmpty(),
                    sizeBytes = runCatching {
                        // If metadata cannot be read or reports no size, sizeBytes is 0.
                        fileSystem.metadata(artifactPath).size
                    }.getOrNull() ?: 0L,
                    required = true
                )
            },
            preferredInferenceBackend = inferenceBackend,
            runtimeOptions = buildMap {
                // Runtime options are derived from the backend and serialized to a JSON string,
                // since runtimeOptions holds only strings.
                put(
                    "parakeet_runtime_options",
                    ParakeetRuntimeOptions.fromBackend(inferenceBackend).toJson()
                )
                put("parakeet_model_family", option.family.wireId)
                // The Nemotron feature dimension and decoding method are fixed values, sent only
                // for that family.
                if (option.family == ParakeetModelFamily.NEMOTRON_STREAMING) {
                    put("nemotron_feature_dim", "128")
                    put("nemotron_decoding_method", "greedy_search")
                }
                // Added whenever the provisioner resolved a tokenizer directory, regardless of
                // family.
                paths.tokenizerDirectory?.let { put("qwen3_tokenizer_dir", it.toString()) }
            }
        )
    }

    // The parent of the encoder file is used as the base directory for all artifact files. An
    // encoder path with no parent throws IllegalArgumentException, which prepare reports as a
    // failed setup.
    private fun modelDirectoryOf(paths: ParakeetResolvedPaths): Path {
        // encoder lives directly in modelDir, so its parent is the model dir
        return requireNotNull(paths.encoder.parent) { "Encoder path must have a parent directory" }
    }
}

/*
 * Defines the catalog of downloadable on-device speech models for the "parakeet-onnx" engine,
 * along with small helpers used alongside it. Each ParakeetLocalModelOption describes one model in
 * one of two ways: through the fixed encoder, decoder, joiner and tokens fields, optionally with
 * additionalFiles, or, for the QWEN3_ASR family, through a generic list of ParakeetModelArtifact
 * entries. Every file carries a pinned remote address, a local file name, an expected byte size
 * and a SHA-256 digest. parakeetLocalModelDirectory exposes the shared cache folder from
 * SttModelStorage, and toArtifactRole translates module-specific artifact kinds into
 * engine-neutral roles.
 */

/**
 * 512L * 1024 * 1024 evaluates to 536,870,912 bytes (512 MiB). The L on the first factor makes the
 * whole product a Long, matching the Long size fields of the catalog.
 */
private const val SINGLE_STREAM_THRESHOLD_BYTES = 512L * 1024 * 1024

// Parakeet TDT 0.6B v3 supports 25 European languages:
// bg, hr, cs, da, nl, en, et, fi, fr, de, el, hu, it, lv, lt, mt, pl, pt, ro, sk, sl, es, sv, ru, uk
private val parakeetV3Languages: Set<String> = (
        "bg hr cs da nl en et fi fr de el hu it lv lt mt pl pt ro sk sl es sv ru uk"
    )
    .split(" ").toSet()

// Qwen3-ASR 0.6B supports 30 languages.
private val qwen3Languages: Set<String> = (
        "zh en yue ar de fr es pt id it " +
        "ko ru th vi ja tr hi ms nl sv " +
        "da fi pl cs fil fa el hu mk ro"
    )
    .split(" ").toSet()

// Language tags supported by Nemotron 3.5 ASR Streaming Multilingual.
private val nemotron35Languages: Set<String> = (
        "en-US en-GB es-US es-ES fr-FR fr-CA it-IT pt-BR pt-PT nl-NL " +
        "de-DE tr-TR ru-RU ar-AR hi-IN ja-JP ko-KR vi-VN uk-UA pl-PL " +
        "sv-SE cs-CZ nb-NO da-DK bg-BG fi-FI hr-HR sk-SK zh-CN hu-HU " +
        "ro-RO et-EE"
    )
    .split(" ").toSet()

/**
 * This revision hash is shared by every QWEN3_ASR artifact URL below. Changing it moves all six
 * downloads at once, so each artifact's expectedSizeBytes and sha256 must be updated together with
 * it, and so must the option's expectedSizeBytes total.
 */
private const val QWEN3_ASR_REVISION = "68818b2313fe77bd06f6a7c5068ff3ef59d02b8a"
/**
 * The base address ends at the pinned revision, and each artifact appends its own path, including
 * the tokenizer/ subfolder for the three tokenizer files.
 */
private const val QWEN3_ASR_BASE_URL =
    "https://huggingface.co/model-mirror-2/sherpa-onnx-qwen3-asr-0.6B-int8-2026-03-25/resolve/$QWEN3_ASR_REVISION"

/**
 * The same pinning rule applies to the English-only NEMOTRON_STREAMING option: a new hash
 * invalidates its four sizes, its four digests and its expectedSizeBytes total.
 */
private const val NEMOTRON_560MS_REVISION = "52056fdc070914a48dcd68b31b44d6a6f5b85902"
private const val NEMOTRON_560MS_BASE_URL =
    "https://huggingface.co/model-mirror-2/sherpa-onnx-nemotron-speech-streaming-en-0.6b-560ms-int8-2026-04-25/resolve/$NEMOTRON_560MS_REVISION"

/**
 * This is the local subfolder for the English streaming model. Its four files keep their upstream
 * names inside it, unlike the flat, "parakeet-"-prefixed names used by the two v3 options.
 */
private const val NEMOTRON_560MS_DIRECTORY = "nemotron-en-0.6b-560ms-int8"
/**
 * This is the revision for the multilingual streaming option; as with the other pinned revisions,
 * its sizes and digests depend on it.
 */
private const val NEMOTRON_35_560MS_REVISION = "ab43d895f5985b1bbab8b6eac8607fcdc05343f3"
private const val NEMOTRON_35_560MS_BASE_URL =
    "https://huggingface.co/model-mirror-2/sherpa-onnx-nemotron-3.5-asr-streaming-0.6b-560ms-int8-2026-06-11/resolve/$NEMOTRON_35_560MS_REVISION"
/**
 * This folder is kept separate from NEMOTRON_560MS_DIRECTORY so the two streaming models can sit
 * in the cache side by side, even though their files share names such as encoder.int8.onnx and
 * tokens.txt.
 */
private const val NEMOTRON_35_560MS_DIRECTORY = "nemotron-3.5-multi-0.6b-560ms-int8"

/**
 * This folder name is used as a prefix in fileName for vocab.json, merges.txt and
 * tokenizer_config.json, so the three tokenizer files land together in one subfolder rather than
 * among the ONNX files.
 */
private const val QWEN3_ASR_TOKENIZER_DIR = "qwen3-asr-tokenizer"

/** Rounds to one decimal place (ties to even) and formats it, always keeping a fractional digit. */
internal fun Double.roundToSingleDecimal(): String {
    // Scaling by 10 before rounding keeps exactly one decimal. For example, 2.46 becomes 24.6,
    // rounds to 25.0 and divides back to 2.5. An exact tie goes to the even neighbour: 0.25 scales
    // to 2.5, rounds to 2.0 and gives 0.2.
    val r = (kotlin.math.round(this * 10.0)) / 10.0
    val s = r.toString()
    // On the JVM a whole Double already prints with a fraction (3.0 as "3.0"), but on Kotlin/JS it
    // prints as "3". The ".0" suffix therefore keeps the output in one shape across targets.
    return if (s.contains(".")) s else "$s.0"
}

/** Maps this module's internal [ParakeetArtifactKind] to the engine-neutral [SttArtifactRole]. */
internal fun ParakeetArtifactKind.toArtifactRole(): SttArtifactRole = when (this) {
    // The when has no else branch, so adding a ParakeetArtifactKind value forces a new branch here
    // at compile time. The mapping is not one-to-one, because CONV_FRONTEND and AUXILIARY both
    // yield AUXILIARY, so a role cannot be turned back into a unique kind.
    ParakeetArtifactKind.ENCODER -> SttArtifactRole.ENCODER
    ParakeetArtifactKind.DECODER -> SttArtifactRole.DECODER
    ParakeetArtifactKind.JOINER -> SttArtifactRole.JOINER
    ParakeetArtifactKind.TOKENS -> SttArtifactRole.TOKENS
    // The conv frontend is treated as an auxiliary artifact.
    ParakeetArtifactKind.CONV_FRONTEND -> SttArtifactRole.AUXILIARY
    // All three tokenizer artifacts of the QWEN3_ASR option map to VOCAB. A lookup by role
    // therefore finds more than one VOCAB file for that model, and only id or fileName tells
    // them apart.
    ParakeetArtifactKind.TOKENIZER -> SttArtifactRole.VOCAB
    ParakeetArtifactKind.AUXILIARY -> SttArtifactRole.AUXILIARY
}

/**
 * Base directory where all ONNX model artifacts are cached.
 * Delegates to [SttModelStorage.directory].
 */
fun parakeetLocalModelDirectory(): Path = SttModelStorage.directory()

/**
 * This builds a fresh list on every call. In each entry, expectedSizeBytes is the whole download
 * and encoderSizeBytes the encoder file alone. For the int8 v3 option, 652,184,281 + 11,845,275 +
 * 6,355,277 + 93,939 = 670,478,772. The fp32 option also includes its 2,435,420,160-byte weights
 * file, giving 2,549,800,429. The QWEN3_ASR option's six artifacts sum to 987,015,347. Both v3
 * options share the tokens file name and digest, so one cached tokens file matches either.
 * languageHint is "auto", "en" or null, and languages mixes bare codes with region-qualified tags.
 */
fun defaultParakeetLocalModelCatalog(): List<ParakeetLocalModelOption> = listOf(
    ParakeetLocalModelOption(
        id = "parakeet-0.6b-v3-int8",
        displayName = "Parakeet 0.6B v3 (int8 · faster, smaller)",
        preset = ParakeetLocalPreset.BALANCED,
        engineId = "parakeet-onnx",
        version = "v3",
        encoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/encoder.int8.onnx",
        decoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/decoder.int8.onnx",
        joinerUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/joiner.int8.onnx",
        tokensUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/tokens.txt",
        encoderFileName = "parakeet-encoder.int8.onnx",
        decoderFileName = "parakeet-decoder.int8.onnx",
        joinerFileName = "parakeet-joiner.int8.onnx",
        tokensFileName = "parakeet-tokens.txt",
        expectedSizeBytes = 670_478_772L, // encoder + decoder + joiner + tokens
        encoderSizeBytes = 652_184_281L,
        decoderSizeBytes = 11_845_275L,
        joinerSizeBytes = 6_355_277L,
        tokensSizeBytes = 93_939L,
        encoderSha256 = "acfc2b4456377e15d04f0243af540b7fe7c992f8d898d751cf134c3a55fd2247",
        decoderSha256 = "179e50c43d1a9de79c8a24149a2f9bac6eb5981823f2a2ed88d655b24248db4e",
        joinerSha256 = "3164c13fc2821009440d20fcb5fdc78bff28b4db2f8d0f0b329101719c0948b3",
        tokensSha256 = "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d",
        languageHint = "auto",
        additionalFiles = emptyList(),
        languages = parakeetV3Languages,
    ),
    ParakeetLocalModelOption(
        id = "parakeet-0.6b-v3",
        displayName = "Parakeet 0.6B v3 (fp32 · most accurate)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        version = "v3",
        encoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/encoder.onnx",
        decoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/decoder.onnx",
        joinerUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/joiner.onnx",
        tokensUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/tokens.txt",
        encoderFileName = "parakeet-encoder.onnx",
        decoderFileName = "parakeet-decoder.onnx",
        joinerFileName = "parakeet-joiner.onnx",
        tokensFileName = "parakeet-tokens.txt",
        expectedSizeBytes = 2_549_800_429L, // weights file combined with ONNX graph
        encoderSizeBytes = 41_766_257L,
        decoderSizeBytes = 47_233_743L,
        joinerSizeBytes = 25_286_330L,
        tokensSizeBytes = 93_939L,
        encoderSha256 = "3eed7ce424bf8339ad09233533c687e2dbd07e74ccf5027b5e7344019ea373b0",
        decoderSha256 = "d593cdb0e571f5a457ec2219af9968cbf6b0e8198e8f7839b40a8754593bf68c",
        joinerSha256 = "b9b0bcf88ac571902e69a6536223ed2d94885e981b85045410f1403d53121a63",
        tokensSha256 = "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d",
        languageHint = "auto",
        languages = parakeetV3Languages,
        additionalFiles = listOf(
            ParakeetAdditionalFile(
                url = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/encoder.weights",
                fileName = "encoder.weights",
                expectedSizeBytes = 2_435_420_160L,
                minSizeBytes = 100L * 1024 * 1024,
                sha256 = "3af3f51af5f2d01dbbf5af47d42c7962a2c205f11004254bb4f2b979862f39a8",
            )
        ),
    ),
    ParakeetLocalModelOption(
        id = "qwen3-asr-0.6b-int8",
        displayName = "Qwen3-ASR 0.6B (int8)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        version = "2026-03-25",
        family = ParakeetModelFamily.QWEN3_ASR,
        expectedSizeBytes = 987_015_347L, // conv_frontend + encoder + decoder + tokenizer
        languageHint = "auto",
        languages = qwen3Languages,
        artifacts = listOf(
            ParakeetModelArtifact(
                id = "conv_frontend",
                kind = ParakeetArtifactKind.CONV_FRONTEND,
                url = "$QWEN3_ASR_BASE_URL/conv_frontend.onnx",
                fileName = "qwen3-asr-conv-frontend.onnx",
                expectedSizeBytes = 44_148_281L,
                minSizeBytes = 1L * 1024 * 1024,
                sha256 = "d22dc4423e0940e49884e903d2ea2f7e5567c14fc1aed97e4e26d6b8f208ef9e",
            ),
            ParakeetModelArtifact(
                id = "encoder",
                kind = ParakeetArtifactKind.ENCODER,
                url = "$QWEN3_ASR_BASE_URL/encoder.int8.onnx",
                fileName = "qwen3-asr-encoder.int8.onnx",
                expectedSizeBytes = 182_491_662L,
                minSizeBytes = 1L * 1024 * 1024,
                sha256 = "60748d3e6744a57c9c91e1b17424a6c2990567e8adceb0783940c03ed98fa9d9",
            ),
            ParakeetModelArtifact(
                id = "decoder",
                kind = ParakeetArtifactKind.DECODER,
                url = "$QWEN3_ASR_BASE_URL/decoder.int8.onnx",
                fileName = "qwen3-asr-decoder.int8.onnx",
                expectedSizeBytes = 755_914_231L,
                minSizeBytes = 1L * 1024 * 1024,
                sha256 = "4f6885be5959ae26af3089d38ee7972c5fafbeeb1cf8d5e76eab6d8b61ca5771",
            ),
            ParakeetModelArtifact(
                id = "tokenizer_vocab",
                kind = ParakeetArtifactKind.TOKENIZER,
                url = "$QWEN3_ASR_BASE_URL/tokenizer/vocab.json",
                fileName = "$QWEN3_ASR_TOKENIZER_DIR/vocab.json",
                expectedSizeBytes = 2_776_833L,
                sha256 = "ca10d7e9fb3ed18575dd1e277a2579c16d108e32f27439684afa0e10b1440910",
            ),
            ParakeetModelArtifact(
                id = "tokenizer_merges",
                kind = ParakeetArtifactKind.TOKENIZER,
                url = "$QWEN3_ASR_BASE_URL/tokenizer/merges.txt",
                fileName = "$QWEN3_ASR_TOKENIZER_DIR/merges.txt",
                expectedSizeBytes = 1_671_853L,
                sha256 = "8831e4f1a044471340f7c0a83d7bd71306a5b867e95fd870f74d0c5308a904d5",
            ),
            ParakeetModelArtifact(
                id = "tokenizer_config",
                kind = ParakeetArtifactKind.TOKENIZER,
                url = "$QWEN3_ASR_BASE_URL/tokenizer/tokenizer_config.json",
                fileName = "$QWEN3_ASR_TOKENIZER_DIR/tokenizer_config.json",
                expectedSizeBytes = 12_487L,
                sha256 = "4942d005604266809309cabc9f4e9cb89ce855d59b14681fdc0e1cc62ea26c4c",
            ),
        ),
    ),
    ParakeetLocalModelOption(
        id = "nemotron-speech-streaming-en-0.6b-560ms-int8",
        displayName = "Nemotron Speech Streaming EN 0.6B (int8, 560 ms)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        version = "2026-04-25",
        encoderUrl = "$NEMOTRON_560MS_BASE_URL/encoder.int8.onnx",
        decoderUrl = "$NEMOTRON_560MS_BASE_URL/decoder.int8.onnx",
        joinerUrl  = "$NEMOTRON_560MS_BASE_URL/joiner.int8.onnx",
        tokensUrl  = "$NEMOTRON_560MS_BASE_URL/tokens.txt",
        encoderFileName = "$NEMOTRON_560MS_DIRECTORY/encoder.int8.onnx",
        decoderFileName = "$NEMOTRON_560MS_DIRECTORY/decoder.int8.onnx",
        joinerFileName  = "$NEMOTRON_560MS_DIRECTORY/joiner.int8.onnx",
        tokensFileName  = "$NEMOTRON_560MS_DIRECTORY/tokens.txt",
        expectedSizeBytes = 661_919_416L,
        encoderSizeBytes = 652_916_849L,
        decoderSizeBytes = 7_257_753L,
        joinerSizeBytes = 1_735_862L,
        tokensSizeBytes = 8_952L,
        encoderSha256 = "7d932213491ad355c6e5576705dc3494731a52af87d7a1b954559340147909d8",
        decoderSha256 = "0be9702c2f427a2b6bb241d298e0d3836a558de1f5b9fd3018f1cce6e2b3fa98",
        joinerSha256  = "a35eac38a22ebceb04d230ed7afe0d68f446ba6914a036b97f14fece95967e23",
        tokensSha256  = "dc0b4584ab2e4ddbf888425c076c61b736e7356a015250db7d307e6f1a8188ff",
        languageHint = "en",
        languages = setOf("en"),
        family = ParakeetModelFamily.NEMOTRON_STREAMING,
    ),
    ParakeetLocalModelOption(
        id = "nemotron-3.5-asr-streaming-0.6b-560ms-int8",
        displayName = "Nemotron 3.5 ASR Streaming Multilingual 0.6B (int8, 560 ms)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        version = "2026-06-11",
        family = ParakeetModelFamily.NEMOTRON_STREAMING,
        encoderUrl = "$NEMOTRON_35_560MS_BASE_URL/encoder.int8.onnx",
        decoderUrl = "$NEMOTRON_35_560MS_BASE_URL/decoder.int8.onnx",
        joinerUrl = "$NEMOTRON_35_560MS_BASE_URL/joiner.int8.onnx",
        tokensUrl = "$NEMOTRON_35_560MS_BASE_URL/tokens.txt",
        encoderFileName = "$NEMOTRON_35_560MS_DIRECTORY/encoder.int8.onnx",
        decoderFileName = "$NEMOTRON_35_560MS_DIRECTORY/decoder.int8.onnx",
        joinerFileName = "$NEMOTRON_35_560MS_DIRECTORY/joiner.int8.onnx",
        tokensFileName = "$NEMOTRON_35_560MS_DIRECTORY/tokens.txt",
        expectedSizeBytes = 682_215_356L,
        encoderSizeBytes = 657_601_403L,
        decoderSizeBytes = 14_978_075L,
        joinerSizeBytes = 9_504_438L,
        tokensSizeBytes = 131_440L,
        encoderSha256 = "012e9321373af99021415e0b0eb3ec827b4be3153be6f30d9b448fe65e896e68",
        decoderSha256 = "19f9c98fc6d0a2c33a65a43b36fdb2e914c26c0aa9764be3aebc502a1e982fb0",
        joinerSha256 = "4101c7c679a0bc30483794b27a059e34e79232aa2068d78d51231a22c8b0d7ce",
        tokensSha256 = "729cc103155bafa785f9cd45746cd41cabe97eab7182fc04d594129587958f8a",
        languageHint = null,
        languages = nemotron35Languages,
    ),
)
