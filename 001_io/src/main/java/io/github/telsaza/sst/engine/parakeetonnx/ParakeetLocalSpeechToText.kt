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

import io.github.telsaza.sst.core.SttArtifactShape
import io.github.telsaza.sst.core.SttArtifactSpec
import io.github.telsaza.sst.core.SttAudioSource
import io.github.telsaza.sst.core.SttCapabilityProfile
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttDeviceClass
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttModelDescriptor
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
        ParakeetLocalSetupEvent(state = ParakeetLocalSetupState.IDLE, progress = null, message = "")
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

            // The languageHint argument wins over the option's own hint. requestedInferenceBackend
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
                    requestedInferenceBackend = activatedDescriptor.preferredInferenceBackend,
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
                modelVersion = model.version,
                source = SttAudioSource.FilePath(audioAbsolutePath.toPath()),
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
                modelVersion = model.version,
                source = SttAudioSource.FilePath(audioAbsolutePath.toPath()),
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
                modelVersion = model.version,
                source = SttAudioSource.PcmFrames(sampleRateHz = sampleRateHz, channels = channels, data = ByteArray(0)),
                languageHint = languageHint ?: model.languageHint,
                timestampMode = timestampMode,
                hotwords = hotwords,
                hotwordsScore = hotwordsScore,
                threads = threads,
                beamSize = beamSize
            ),
            pcm16Le = chunks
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
                modelVersion = model.version,
                source = SttAudioSource.PcmFrames(
                    sampleRateHz = sampleRateHz,
                    channels = channels,
                    data = pcm16Le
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
        _setup.value = ParakeetLocalSetupEvent(state = state, progress = progress, message = message)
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
                supportsTimestamps = option.family != ParakeetModelFamily.QWEN3_ASR,
                supportsSegmentTimestamps = true,
                supportsInt8Quantization = false,
                runtimeBackend = SttRuntimeBackend.ONNX_RUNTIME,
                artifactShape = SttArtifactShape.MULTI_FILE,
                supportedSampleRatesHz = listOf(16_000),
                supportedChannels = listOf("mono"),
                maxRecommendedDurationSeconds = when {
                    // Recommended maximum durations follow the same family-before-preset order as
                    // deviceClass. For example, an ACCURATE transducer gets 4096 and a FAST one
                    // gets 1500.
                    option.family == ParakeetModelFamily.QWEN3_ASR -> 2560
                    option.family == ParakeetModelFamily.NEMOTRON_STREAMING -> 1792
                    option.preset == ParakeetLocalPreset.ACCURATE -> 4096
                    else -> 1500
                },
                deviceClass = deviceClass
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
            options = buildMap {
                // Runtime options are derived from the backend and serialized to a JSON string,
                // since options holds only strings.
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
