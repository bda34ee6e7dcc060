/*
 * Adapts an internal speech-to-text port to the public SpeechEngine interface by forwarding every
 * call to the port. Model and event types are converted at the boundary: results coming out pass
 * through toPublic, and resolved models going in pass through toInternal. Transcription results,
 * streaming flows and unit results are returned as the port produces them. The adapter keeps no
 * state of its own beyond the port reference.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.orchestrator.SttEnginePort

import kotlinx.coroutines.flow.Flow

internal class PortBackedSpeechEngine(
    private val port: SttEnginePort,
) : SpeechEngine {

    /**
     * The port is asked on every call, so the value is never cached here.
     */
    override fun isSupported(): Boolean = port.isSupported()

    override suspend fun listModels(): List<SpeechEngineModel> =
        port.listModels().map { it.toPublic() }

    /**
     * Each setup event from the port is converted before it reaches onProgress, in the order the
     * port emits them. Only a successful result is mapped to the public model; a failure is
     * returned as it is.
     */
    override suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SpeechEngineSetupEvent) -> Unit,
    ): Result<SpeechEngineResolvedModel> =
        port.prepare(
            modelId = modelId,
            inferenceBackend = inferenceBackend,
        ) { event ->
            onProgress(event.toPublic())
        }.map { it.toPublic() }

    /**
     * The public model is converted back to its internal form on every call rather than once per
     * model.
     */
    override suspend fun transcribe(
        model: SpeechEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Result<SttTranscriptionResult> =
        port.transcribe(
            model = model.toInternal(),
            audioAbsolutePath = audioAbsolutePath,
            options = options,
        )

    override fun supportsInMemoryPcm(model: SpeechEngineResolvedModel): Boolean =
        port.supportsInMemoryPcm(model.toInternal())

    override suspend fun transcribePcm(
        model: SpeechEngineResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions,
    ): Result<SttTranscriptionResult> =
        port.transcribePcm(
            model = model.toInternal(),
            pcm16Le = pcm16Le,
            sampleRateHz = sampleRateHz,
            channels = channels,
            options = options,
        )

    /**
     * The chunk flow is handed to the port untouched, and the port's event flow is returned
     * without any mapping of its events.
     */
    override fun transcribePcmStreaming(
        model: SpeechEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> =
        port.transcribePcmStreaming(
            model = model.toInternal(),
            chunks = chunks,
            sampleRateHz = sampleRateHz,
            channels = channels,
            options = options,
        )

    override fun transcribeStreaming(
        model: SpeechEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> =
        port.transcribeStreaming(
            model = model.toInternal(),
            audioAbsolutePath = audioAbsolutePath,
            options = options,
        )

    /**
     * Only a successful benchmark result is converted to the public type.
     */
    override suspend fun benchmark(
        model: SpeechEngineResolvedModel,
        backend: SttInferenceBackend,
        sampleAudioPath: String,
    ): Result<SpeechBenchmarkResult> =
        port.benchmark(
            model = model.toInternal(),
            backend = backend,
            sampleAudioPath = sampleAudioPath,
        ).map { it.toPublic() }

    override suspend fun unloadModel(modelId: String): Result<Unit> =
        port.unloadModel(modelId)

    override suspend fun deleteModel(modelId: String): Result<Unit> =
        port.deleteModel(modelId)

    /**
     * Closing the adapter only closes the port, because the adapter holds no other resources.
     */
    override fun close() {
        port.close()
    }
}
