/*
 * Manages native whisper.cpp contexts for the JVM, keyed by model descriptor, and runs loading,
 * smoke tests and file transcription on the IO dispatcher, returning every failure as a Result.
 * loadModel loads the native library, closes every pooled context and stores one new context under
 * the descriptor key; runSmokeTest and transcribe look that context up by key and fail if it is
 * absent. If an accelerated transcription fails and fallback is allowed, a CPU context replaces
 * the pooled one. A JVM shutdown hook calls closeAll while contexts may be open, and closeAll
 * unregisters it.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttAudioSource
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WhisperJvmRuntimeBridge(
    private val loader: WhisperNativeLoader,
    private val binding: WhisperNativeBinding
) : WhisperCppRuntimeBridge {

    /**
     * Holds at most one context after loadModel, because each load clears the pool first. A
     * request finds its context only if request.key() yields the same string as the descriptor's
     * key().
     */
    private val contextPool = ConcurrentHashMap<String, WhisperContextHandle>()
    private val shutdownHook = Thread({ closeAll() }, "WhisperJvmRuntimeBridge-shutdown")
    private val hookRegistered = AtomicBoolean(false)

    private fun ensureShutdownHookRegistered() {
        // compareAndSet lets exactly one caller add the hook; runCatching swallows the exception
        // addShutdownHook throws once the JVM is already shutting down.
        if (hookRegistered.compareAndSet(false, true)) {
            runCatching { Runtime.getRuntime().addShutdownHook(shutdownHook) }
        }
    }

    override suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit> {
        val modelPath = descriptor.primaryModelArtifactPath()
            ?: return Result.failure(IllegalArgumentException("Missing model artifact uri/path"))
        val key = descriptor.key()
        return withContext(Dispatchers.IO) {
            try {
                // The native library must be loaded before any binding call, so this runs first.
                loader.ensureLoaded()
                ensureShutdownHookRegistered()
                // One model in memory at a time: drop all loaded models before loading the next one.
                closeAll()
                // closeAll has just removed the hook and reset the flag, so the hook is registered
                // again to cover the context created next.
                ensureShutdownHookRegistered()
                val runtimeOptions = descriptor.whisperRuntimeOptions()
                val context = createContext(modelPath, runtimeOptions)
                contextPool[key] = context
                Result.success(Unit)
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
    }

    override suspend fun runSmokeTest(descriptor: SttModelDescriptor): Result<Unit> {
        val key = descriptor.key()
        val context = contextPool[key]
            ?: return Result.failure(IllegalStateException("Model not loaded for key=$key"))
        return withContext(Dispatchers.IO) {
            try {
                context.assertOpen()
                binding.runSmokeTest(context.id).getOrThrow()
                Result.success(Unit)
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
    }

    override suspend fun transcribe(request: SttTranscriptionRequest): Result<SttTranscriptionResult> {
        // Only SttAudioSource.FilePath is accepted; any other source fails before the pool is
        // touched.
        val audioPath = (request.audioSource as? SttAudioSource.FilePath)?.path?.toString()
            ?: return Result.failure(IllegalArgumentException("Whisper JVM bridge v1 supports file-path audio only"))
        val key = request.key()
        val context = contextPool[key]
            ?: return Result.failure(IllegalStateException("Model not loaded for key=$key"))
        return withContext(Dispatchers.IO) {
            try {
                // The policy is serialized once and reused unchanged by both the accelerated
                // attempt and any CPU retry.
                val policy = WhisperTranscriptionPolicy.forInteractiveTranscription(request.languageHint)
                val result = transcribeWithCpuFallback(
                    key = key,
                    context = context,
                    audioPath = audioPath,
                    languageHint = request.languageHint,
                    optionsJson = policy.toOptionsJson()
                )
                Result.success(result)
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
    }

    override suspend fun unloadModel(modelId: String): Result<Unit> {
        return try {
            // modelId is not used; every pooled context is closed.
            closeAll()
            Result.success(Unit)
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    @Deprecated(
        message = "Unused; scheduled for removal in the next major version.",
        level = DeprecationLevel.WARNING
    )
    fun closeModel(engineId: String, modelId: String, version: String) {
        contextPool.remove("$engineId::$modelId::$version")?.close()
    }

    fun closeAll() {
        // The pool is copied and cleared before closing, so lookups made during the loop cannot
        // get a handle that is being destroyed.
        val contexts = contextPool.values.toList()
        contextPool.clear()
        contexts.forEach { it.close() }
        if (hookRegistered.compareAndSet(true, false)) {
            // When closeAll runs from the hook itself during shutdown, removeShutdownHook throws
            // IllegalStateException, which runCatching absorbs.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }
    }

    /**
     * Closes all open whisper.cpp contexts. The native `WhisperNativeBinding.shutdown()` is only
     * called when the `sst.whisper.native.shutdown.enabled` system property is `true`; it is off
     * by default.
     */
    override fun close() {
        closeAll()
        // Compared without regard to case; any value other than "true", or no property, leaves
        // native shutdown off.
        val shutdownEnabled = System.getProperty("sst.whisper.native.shutdown.enabled", "false")
            .equals("true", ignoreCase = true)
        if (shutdownEnabled) {
            binding.shutdown()
        }
    }

    private fun createContext(
        modelPath: String,
        runtimeOptions: WhisperRuntimeOptions
    ): WhisperContextHandle {
        val id = binding.createContext(modelPath, runtimeOptions.toJson()).getOrThrow()
        // require throws IllegalArgumentException here, which the callers' catch blocks turn into
        // a failed Result.
        require(id != 0L) { "Native returned invalid context handle 0" }
        return WhisperContextHandle(id, modelPath, runtimeOptions) { handle ->
            binding.destroyContext(handle)
        }
    }

    private fun transcribeWithCpuFallback(
        key: String,
        context: WhisperContextHandle,
        audioPath: String,
        languageHint: String?,
        optionsJson: String
    ): SttTranscriptionResult {
        context.assertOpen()
        val first = binding.transcribeFile(
            handle = context.id,
            audioPath = audioPath,
            languageHint = languageHint,
            optionsJson = optionsJson
        )
        // With a successful first attempt, or with CPU already requested and so nothing to fall
        // back to, getOrThrow either returns the result or rethrows the native failure.
        if (first.isSuccess || context.runtimeOptions.requestedBackend == SttInferenceBackend.CPU) {
            return first.getOrThrow()
        }

        val modelPath = context.modelPath
        // Fallback needs both the option and a known model path; otherwise the original failure is
        // rethrown.
        if (!context.runtimeOptions.allowCpuFallback || modelPath == null) {
            return first.getOrThrow()
        }

        // The CPU context replaces the old one under the same key before the old one is closed, so
        // later transcriptions use CPU. If this creation throws, the original context stays pooled
        // and open.
        val cpuContext = createContext(modelPath, WhisperRuntimeOptions.Cpu)
        contextPool[key] = cpuContext
        context.close()
        val fallback = binding.transcribeFile(
            handle = cpuContext.id,
            audioPath = audioPath,
            languageHint = languageHint,
            optionsJson = optionsJson
        ).getOrThrow()
        // For a failed non-CPU attempt, the metadata records that backend's name, "CPU" as target,
        // and the first error's message or a default reason.
        return fallback.copy(
            engineMetadata = fallback.engineMetadata + mapOf(
                "backend_fallback_used" to "true",
                "backend_fallback_from" to context.runtimeOptions.requestedBackend.name,
                "backend_fallback_to" to "CPU",
                "backend_fallback_reason" to (first.exceptionOrNull()?.message ?: "Accelerated transcription failed")
            )
        )
    }

}
