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
import okio.toPath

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
            progress = null,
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
            val localPath = provisioner.ensureAvailable(option, onDownloadEvent = { _setup.value = it }).getOrThrow()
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
            val activatedDescriptor = activation.descriptor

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
                    modelPath = localPath.toString(),
                    languageHint = languageHint ?: option.languageHint,
                    activatedInferenceBackend = activatedDescriptor.preferredInferenceBackend,
                    fallbackUsed = activation.fallbackUsed,
                    fallbackReason = activation.fallbackReason,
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
                    modelVersion = model.version,
                    audio = SttAudioSource.FilePath(audioAbsolutePath.toPath()),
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
            progress = progress,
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
         * Most capabilities are fixed; execution mode, chunk size and device class follow the
         * option. ACCURATE gets 2,048 ms chunks and every other preset 1,024 ms. FAST and BALANCED
         * are tagged MOBILE_TIER_A and any other preset DESKTOP. A missing sha256 becomes an empty
         * string and a missing expected size becomes 0L.
         */
        return SttModelDescriptor(
            engineId = option.engineId,
            modelId = option.id,
            modelVersion = option.version,
            displayName = option.displayName,
            languages = option.languages.toList(),
            capabilities = SttCapabilityProfile(
                decoderFamily = SttDecoderFamily.SEQ2SEQ,
                executionMode = option.executionMode,
                supportsPartials = true,
                supportsCheckpointResume = true,
                supportsHotwords = false,
                runtimeBackend = SttRuntimeBackend.WHISPER_CPP,
                artifactShape = SttArtifactShape.SINGLE,
                sampleRatesHz = listOf(16_000),
                channels = listOf("mono"),
                maxChunkMs = if (option.preset == WhisperLocalPreset.ACCURATE) 2_048 else 1_024,
                deviceClass = if (option.preset == WhisperLocalPreset.FAST || option.preset == WhisperLocalPreset.BALANCED) {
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
            runtimeProperties = mapOf(
                "whisper_runtime_options" to WhisperRuntimeOptions.fromBackend(inferenceBackend).toJson(),
            ),
        )
    }
}
