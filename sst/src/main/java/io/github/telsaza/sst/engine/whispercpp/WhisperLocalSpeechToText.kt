/*
 * Sets up and runs a local whisper.cpp speech-to-text engine. prepare provisions a catalog model
 * file, checks that it is not empty, builds a descriptor, then loads and smoke-tests it, retrying
 * on CPU when a non-CPU backend fails. Each setup stage is published as one event on a state flow,
 * which both prepare and the provisioner's download callback write to. transcribeFile builds a
 * request from the resolved model plus per-call options, waits for the session, and rebuilds blank
 * text from the segments. Every public suspend method returns failures as Result values but
 * rethrows CancellationException so that coroutine cancellation still propagates.
 */
package io.github.telsaza.sst.engine.whispercpp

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
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class WhisperLocalSpeechToText(
    private val engineAdapter: WhisperCppEngineAdapter,
    private val provisioner: WhisperModelProvisioner,
    private val modelCatalog: List<WhisperLocalModelOption> = defaultWhisperLocalModelCatalog(),
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val closeHook: () -> Unit = {},
) {
    // Holds IDLE with null progress and an empty message until prepare runs; every later write
    // replaces the whole event, so collectors only ever see the latest stage.
    private val _setup = MutableStateFlow(
        WhisperLocalSetupEvent(
            state = WhisperLocalSetupState.IDLE,
            progressFraction = null,
            message = "",
        )
    )
    // Download events from the provisioner are written here directly, so they appear between the
    // RESOLVING and VERIFYING events.
    val setup: StateFlow<WhisperLocalSetupEvent> = _setup.asStateFlow()

    // Returns the constructor's catalog unchanged, with no filtering.
    suspend fun listModels(): List<WhisperLocalModelOption> = modelCatalog

    suspend fun prepare(
        option: WhisperLocalModelOption,
        languageHint: String? = null,
        inferenceBackend: SttInferenceBackend = SttInferenceBackend.CPU,
    ): Result<WhisperLocalResolvedModel> {
        // Cancellation is rethrown; every other failure becomes a failed Result.
        val outcome = try {
            emit(WhisperLocalSetupState.RESOLVING, progress = null, message = "Resolving model ${option.displayName}")
            // getOrThrow turns a provisioner failure into an exception, which the catch below
            // converts into a failed Result and a FAILED event.
            val localPath = provisioner.ensureAvailable(option, onProgress = { _setup.value = it }).getOrThrow()
            emit(WhisperLocalSetupState.VERIFYING, progress = null, message = "Verifying model artifact")
            val metadata = fileSystem.metadata(localPath)
            // A null size is treated as 0, so an unknown size fails just as an empty file does;
            // the require message becomes the FAILED message.
            require((metadata.size ?: 0L) > 0L) { "Model artifact is empty: $localPath" }

            val descriptor = whisperDescriptor(
                option = option,
                localPath = localPath.toString(),
                inferenceBackend = inferenceBackend,
            )

            emit(WhisperLocalSetupState.ACTIVATING, progress = null, message = "Loading runtime context")
            // The returned descriptor may be a CPU one rather than the requested backend, so the
            // resolved model reports the backend that actually loaded.
            val activation = activateDescriptorWithCpuFallback(
                descriptor = descriptor,
                option = option,
                localPath = localPath.toString(),
                requestedBackend = inferenceBackend,
            )

            // Only READY carries a progress value (1f); the other stages use null.
            emit(WhisperLocalSetupState.READY, progress = 1f, message = "Model ready: ${option.displayName}")

            // A languageHint passed to prepare overrides the catalog option's hint.
            Result.success(
                WhisperLocalResolvedModel(
                    id = option.id,
                    displayName = option.displayName,
                    preset = option.preset,
                    engineId = option.engineId,
                    version = option.version,
                    localModelPath = localPath.toString(),
                    languageHint = languageHint ?: option.languageHint,
                    selectedInferenceBackend = activation.descriptor.preferredInferenceBackend,
                    backendFallbackUsed = activation.fallbackUsed,
                    backendFallbackReason = activation.fallbackReason,
                )
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
        // onFailure leaves a success untouched (READY was already emitted); on failure it emits
        // FAILED, using a generic text when the exception has no message.
        return outcome.onFailure { throwable ->
            emit(
                state = WhisperLocalSetupState.FAILED,
                progress = null,
                message = throwable.message ?: "Model setup failed",
            )
        }
    }

    suspend fun transcribeFile(
        model: WhisperLocalResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<SttTranscriptionResult> = withContext(Dispatchers.Default) {
        try {
            // The per-call languageHint wins over the model's hint, which came from prepare or the
            // catalog option.
            val session = engineAdapter.createSession(
                SttTranscriptionRequest(
                    engineId = model.engineId,
                    modelId = model.id,
                    version = model.version,
                    audioSource = SttAudioSource.FilePath(audioAbsolutePath.toPath()),
                    languageHint = options.languageHint ?: model.languageHint,
                    timestampMode = options.timestampMode,
                    hotwords = options.hotwords,
                    hotwordsScore = options.hotwordsScore,
                    threads = options.threads,
                    beamSize = options.beamSize,
                )
            ).getOrThrow()
            // awaitResult suspends until the session finishes; a failure there, or in
            // createSession, reaches the generic catch as a failed Result.
            val result = session.awaitResult().getOrThrow()
            // Empty top-level text falls back to the joined segment texts.
            val transcription = if (result.text.isNotBlank()) {
                result
            } else {
                // Example: blank text with segments " hello" and "world " gives "hello world",
                // since each segment is trimmed, joined with single spaces and trimmed again.
                val recoveredText = result.segments
                    .joinToString(separator = " ") { it.text.trim() }
                    .trim()
                if (recoveredText.isNotBlank()) {
                    result.copy(text = recoveredText)
                } else {
                    // error throws an IllegalStateException, which the catch below returns as a
                    // failure with the message "No speech detected".
                    error("No speech detected")
                }
            }
            Result.success(transcription)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }

    // Does not write to the setup state flow, so setup keeps its last event after an unload.
    suspend fun unloadModel(modelId: String): Result<Unit> = try {
        engineAdapter.unloadModel(modelId).getOrThrow()
        Result.success(Unit)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }

    fun close() {
        // Each call is wrapped in its own runCatching, so a throwing adapter close still lets
        // closeHook run; any exceptions from either are discarded.
        runCatching { engineAdapter.close() }
        runCatching { closeHook() }
    }

    private fun emit(
        state: WhisperLocalSetupState,
        progress: Float?,
        message: String,
    ) {
        // Setting the value directly replaces the previous event; the provisioner callback in
        // prepare bypasses this helper but writes the same flow.
        _setup.value = WhisperLocalSetupEvent(
            state = state,
            progressFraction = progress,
            message = message,
        )
    }

    // Loads and smoke-tests the requested backend; on failure of a non-CPU backend, retries on CPU.
    private suspend fun activateDescriptorWithCpuFallback(
        descriptor: SttModelDescriptor,
        option: WhisperLocalModelOption,
        localPath: String,
        requestedBackend: SttInferenceBackend,
    ): ActivationResult {
        // Load and smoke test must both succeed; a model that loads but fails the smoke test
        // counts as a failed attempt.
        val primaryAttempt = try {
            engineAdapter.loadModel(descriptor).getOrThrow()
            engineAdapter.runProfileSmokeTest(descriptor).getOrThrow()
            Result.success(Unit)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
        if (primaryAttempt.isSuccess) {
            return ActivationResult(
                descriptor = descriptor,
                fallbackUsed = false,
                fallbackReason = null,
            )
        }
        // A CPU request has no fallback, so getOrThrow rethrows the original failure, which
        // prepare turns into its failed Result.
        if (requestedBackend == SttInferenceBackend.CPU) {
            primaryAttempt.getOrThrow()
        }
        // This message becomes fallbackReason on the resolved model, so callers can see why
        // acceleration was dropped.
        val reason = primaryAttempt.exceptionOrNull()?.message ?: "Accelerated backend activation failed"
        emit(
            state = WhisperLocalSetupState.ACTIVATING,
            progress = null,
            message = "Backend $requestedBackend failed; retrying CPU fallback",
        )
        // The descriptor is rebuilt instead of copied, so the runtime options JSON also switches
        // to the CPU backend.
        val cpuDescriptor = whisperDescriptor(
            option = option,
            localPath = localPath,
            inferenceBackend = SttInferenceBackend.CPU,
        )
        // No catch here: a CPU failure propagates out to prepare, and its message replaces the
        // accelerated failure's reason in the FAILED event.
        engineAdapter.loadModel(cpuDescriptor).getOrThrow()
        engineAdapter.runProfileSmokeTest(cpuDescriptor).getOrThrow()
        return ActivationResult(
            descriptor = cpuDescriptor,
            fallbackUsed = true,
            fallbackReason = reason,
        )
    }

    // Carries the descriptor that actually loaded, together with whether the CPU fallback was used
    // and why.
    private data class ActivationResult(
        val descriptor: SttModelDescriptor,
        val fallbackUsed: Boolean,
        val fallbackReason: String?,
    )

    private fun whisperDescriptor(
        option: WhisperLocalModelOption,
        localPath: String,
        inferenceBackend: SttInferenceBackend,
    ): SttModelDescriptor {
        /**
         * Most capabilities are fixed; execution mode and device class follow the option. FAST and BALANCED
         * are tagged MOBILE_TIER_A and any other preset DESKTOP. A missing sha256 becomes an empty
         * string and a missing expected size becomes 0L.
         */
        return SttModelDescriptor(
            engineId = option.engineId,
            modelId = option.id,
            version = option.version,
            displayName = option.displayName,
            languages = option.languages.toList(),
            capability = SttCapabilityProfile(
                decoderFamily = SttDecoderFamily.SEQ2SEQ,
                executionMode = option.executionMode,
                supportsWordTimestamps = true,
                supportsLanguageAutoDetect = true,
                requiresVad = false,
                runtimeBackend = SttRuntimeBackend.WHISPER_CPP,
                artifactShape = SttArtifactShape.SINGLE,
                inputSampleRates = listOf(16_000),
                inputChannelModes = listOf("mono"),
                estimatedPeakRamMb = 768,
                recommendedDeviceClass = if (option.preset == WhisperLocalPreset.FAST || option.preset == WhisperLocalPreset.BALANCED) {
                    SttDeviceClass.MOBILE_TIER_A
                } else {
                    SttDeviceClass.DESKTOP
                },
            ),
            artifacts = listOf(
                SttArtifactSpec(
                    "model",
                    SttArtifactRole.MODEL,
                    localPath,
                    option.sha256.orEmpty(),
                    option.expectedSizeBytes ?: 0L,
                    true,
                )
            ),
            preferredInferenceBackend = inferenceBackend,
            runtimeOptions = mapOf(
                "whisper_runtime_options" to WhisperRuntimeOptions.fromBackend(inferenceBackend).toJson(),
            ),
        )
    }
}

/*
 * Provides the defaults for whisper.cpp local profiles: a model directory taken from
 * SttModelStorage, a fixed catalog of six downloadable ggml models, and a helper that formats a
 * number to one decimal place. The catalog pairs each tier (FAST, BALANCED, ACCURATE) with two
 * variants. One is English-only, with languageHint "en" and a single-code language set. The
 * other is multilingual, defaults to "auto" and uses the shared whisperLanguages set. Each entry
 * records the file's exact byte size and SHA-256 digest, so a downloaded file has fixed values to
 * be compared against.
 */

/**
 * The set is built once by splitting one space-separated string, so codes must be separated by
 * exactly one space, because a doubled space would add an empty-string entry. toSet removes any
 * repeated code. All multilingual catalog entries share this one set. It holds only explicit
 * language codes, so the "auto" default of those entries is not a member.
 */
private val whisperLanguages = (
    "en zh de es ru ko fr ja pt tr pl ca nl ar sv it id hi fi vi he uk el ms cs ro da " +
        "hu ta nb th ur hr bg lt la mi ml cy sk te fa lv bn sr az sl kn et mk br eu is " +
        "hy ne mn bs kk sq sw gl mr pa si km sn yo so af oc ka be tg sd gu am yi lo uz " +
        "fo ht ps tk nn mt sa lb my bo fil mg as tt haw ln ha ba jv su"
).split(" ").toSet()

/**
 * Returns the SST-owned default model directory used by whisper.cpp local profiles.
 */
public fun whisperLocalModelDirectory(): Path = SttModelStorage.directory()

/**
 * Returns the default local model catalog used by whisper.cpp local profiles.
 *
 * These are ggml Whisper model files from ggerganov/whisper.cpp, pinned to a specific
 * Hugging Face revision.
 */
public fun defaultWhisperLocalModelCatalog(): List<WhisperLocalModelOption> =
    listOf(
        WhisperLocalModelOption(
            id = "whisper-tiny-en",
            displayName = "Whisper Tiny",
            preset = WhisperLocalPreset.FAST,
            engineId = "whispercpp",
            version = "v1",
            downloadUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-tiny.en.bin",
            fileName = "ggml-tiny.en.bin",
            expectedSizeBytes = 77_704_715L,
            sha256 = "921e4cf8686fdd993dcd081a5da5b6c365bfde1162e72b08d75ac75289920b1f",
            languageHint = "en",
            languages = setOf("en"),
        ),
        WhisperLocalModelOption(
            id = "whisper-tiny",
            displayName = "Whisper Tiny",
            preset = WhisperLocalPreset.FAST,
            engineId = "whispercpp",
            version = "v1",
            downloadUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-tiny.bin",
            fileName = "ggml-tiny.bin",
            expectedSizeBytes = 77_691_713L,
            sha256 = "be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21",
            languageHint = "auto",
            languages = whisperLanguages,
        ),
        WhisperLocalModelOption(
            id = "whisper-base-en",
            displayName = "Whisper Base",
            preset = WhisperLocalPreset.BALANCED,
            engineId = "whispercpp",
            version = "v1",
            downloadUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-base.en.bin",
            fileName = "ggml-base.en.bin",
            expectedSizeBytes = 147_964_211L,
            sha256 = "a03779c86df3323075f5e796cb2ce5029f00ec8869eee3fdfb897afe36c6d002",
            languageHint = "en",
            languages = setOf("en"),
        ),
        WhisperLocalModelOption(
            id = "whisper-base",
            displayName = "Whisper Base",
            preset = WhisperLocalPreset.BALANCED,
            engineId = "whispercpp",
            version = "v1",
            downloadUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-base.bin",
            fileName = "ggml-base.bin",
            expectedSizeBytes = 147_951_465L,
            sha256 = "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe",
            languageHint = "auto",
            languages = whisperLanguages,
        ),
        WhisperLocalModelOption(
            id = "whisper-small-en",
            displayName = "Whisper Small",
            preset = WhisperLocalPreset.ACCURATE,
            engineId = "whispercpp",
            version = "v1",
            downloadUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-small.en.bin",
            fileName = "ggml-small.en.bin",
            expectedSizeBytes = 487_614_201L,
            sha256 = "c6138d6d58ecc8322097e0f987c32f1be8bb0a18532a3f88f734d1bbf9c41e5d",
            languageHint = "en",
            languages = setOf("en"),
        ),
        WhisperLocalModelOption(
            id = "whisper-small",
            displayName = "Whisper Small",
            preset = WhisperLocalPreset.ACCURATE,
            engineId = "whispercpp",
            version = "v1",
            downloadUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-small.bin",
            fileName = "ggml-small.bin",
            expectedSizeBytes = 487_601_967L,
            sha256 = "1be3a9b2063867b937e64e2ec7483364a79917e157fa98c5d94b5c1fffea987b",
            languageHint = "auto",
            languages = whisperLanguages,
        ),
    )

/**
 * Rounds to one decimal place and always returns text that contains a decimal point. Math.rint
 * rounds the scaled value half-to-even, so 1.25 becomes 12.5, then 12.0, giving "1.2". 3.14159
 * becomes 31.4159, then 31.0, giving "3.1".
 */
internal fun Double.roundToSingleDecimal(): String {
    val scaled = Math.rint(this * 10.0) / 10.0
    val value = scaled.toString()
    // Large magnitudes print in exponent form such as "1.0E7", which already contains a point and
    // is returned unchanged.
    return if (value.contains(".")) value else "$value.0"
}
