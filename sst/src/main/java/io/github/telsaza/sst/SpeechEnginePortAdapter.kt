/*
 * Adapts a public SpeechEngine to the internal SttEnginePort interface. Models, setup events and
 * benchmark results are converted between public and internal types as they cross the boundary.
 * Listing and preparing also check which engine owns each model. Transcription calls convert the
 * resolved model back to its public form, and their results pass through unchanged.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.orchestrator.SttBenchmarkResult
import io.github.telsaza.sst.orchestrator.SttEngineModel
import io.github.telsaza.sst.orchestrator.SttEnginePort
import io.github.telsaza.sst.orchestrator.SttEngineResolvedModel
import io.github.telsaza.sst.orchestrator.SttEngineSetupEvent
import kotlinx.coroutines.flow.Flow

/**
 * When expectedEngineId is null, every ownership check is skipped; when set, each model the engine
 * reports must carry exactly that engine id.
 */
internal class SpeechEnginePortAdapter(
    private val engine: SpeechEngine,
    private val expectedEngineId: String?
) : SttEnginePort {

    override fun isSupported(): Boolean = engine.isSupported()

    override suspend fun listModels(): List<SttEngineModel> =
        engine.listModels().onEach { model ->
            if (expectedEngineId != null) {
                // require throws inside the suspend call, so one foreign model fails the whole
                // listing instead of being filtered out; for example, expecting "a" and receiving
                // a model owned by "b" throws.
                require(model.engineId == expectedEngineId) {
                    "Speech engine '$expectedEngineId' returned model '${model.id}' owned by '${model.engineId}'"
                }
            }
        }.map(SpeechEngineModel::toInternal)

    override suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SttEngineSetupEvent) -> Unit
    ): Result<SttEngineResolvedModel> =
        engine.prepare(modelId, inferenceBackend) { onProgress(it.toInternal()) }.map { resolved ->
            require(resolved.id == modelId) {
                "Speech engine returned model '${resolved.id}' while preparing '$modelId'"
            }
            // These require calls run inside Result.map, which does not catch exceptions, so a
            // mismatch escapes prepare as a thrown exception rather than a failed Result; the id
            // check runs before the owner check.
            if (expectedEngineId != null) {
                require(resolved.engineId == expectedEngineId) {
                    "Speech engine '$expectedEngineId' prepared a model owned by '${resolved.engineId}'"
                }
            }
            // A failed engine Result skips this block and is returned as-is.
            resolved.toInternal()
        }

    override suspend fun transcribe(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions
    ): Result<SttTranscriptionResult> =
        engine.transcribe(model.toPublic(), audioAbsolutePath, options)

    /**
     * The resolved model is converted back to its public form on every call, and the adapter
     * caches nothing.
     */
    override fun supportsInMemoryPcm(model: SttEngineResolvedModel): Boolean =
        engine.supportsInMemoryPcm(model.toPublic())

    override suspend fun transcribePcm(
        model: SttEngineResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions
    ): Result<SttTranscriptionResult> =
        engine.transcribePcm(model.toPublic(), pcm16Le, sampleRateHz, channels, options)

    /**
     * Events are not converted; the engine's flow is returned directly.
     */
    override fun transcribePcmStreaming(
        model: SttEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions
    ): Flow<SttTranscriptionEvent> =
        engine.transcribePcmStreaming(model.toPublic(), chunks, sampleRateHz, channels, options)

    override fun transcribeStreaming(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions
    ): Flow<SttTranscriptionEvent> =
        engine.transcribeStreaming(model.toPublic(), audioAbsolutePath, options)

    override suspend fun benchmark(
        model: SttEngineResolvedModel,
        backend: SttInferenceBackend,
        sampleAudioPath: String
    ): Result<SttBenchmarkResult> =
        engine.benchmark(model.toPublic(), backend, sampleAudioPath).map(SpeechBenchmarkResult::toInternal)

    /**
     * Unloading and deleting pass the raw id without any ownership check.
     */
    override suspend fun unloadModel(modelId: String): Result<Unit> = engine.unloadModel(modelId)

    override suspend fun deleteModel(modelId: String): Result<Unit> = engine.deleteModel(modelId)

    /**
     * The adapter holds nothing of its own, so closing only closes the wrapped engine.
     */
    override fun close() {
        engine.close()
    }
}
