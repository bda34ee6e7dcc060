/*
 * Sets out the suspend contract for loading a Whisper model, smoke-testing it, transcribing a
 * request and releasing it. Every operation reports failure through Result rather than throwing,
 * and options are carried inside the descriptor.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult

interface WhisperCppRuntimeBridge {
    suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit>

    // Carries the Whisper options in the descriptor as JSON and loads through the single-argument overload.
    suspend fun loadModel(
        descriptor: SttModelDescriptor,
        runtimeOptions: WhisperRuntimeOptions
    ): Result<Unit> = loadModel(
        descriptor.copy(
            preferredInferenceBackend = runtimeOptions.requestedBackend,
            runtimeOptions = descriptor.runtimeOptions +
                ("whisper_runtime_options" to runtimeOptions.toJson())
        )
    )

    suspend fun runSmokeTest(descriptor: SttModelDescriptor): Result<Unit>

    suspend fun transcribe(request: SttTranscriptionRequest): Result<SttTranscriptionResult>

    /**
     * By default this reports success and does nothing, so implementations that keep no per-model
     * state need not override it.
     */
    suspend fun unloadModel(modelId: String): Result<Unit> =
        Result.success(Unit)

    fun close()
}
