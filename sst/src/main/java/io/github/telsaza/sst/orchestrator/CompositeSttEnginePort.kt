/*
 * Wraps a block's outcome in Result while letting coroutine cancellation propagate, and routes
 * speech-to-text calls across several engine ports so callers see a single engine.
 * listModels asks every supported port for its models, rejects a model id listed twice or an
 * engine id listed by two ports, and rebuilds two owner maps. Every later call picks its port from
 * those maps and rescans once when a model id is unknown. Failures other than cancellation come
 * back as failed Results, while the streaming calls forward the chosen port's events.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend inline fun <T> suspendRunCatching(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

internal class CompositeSttEnginePort(
    private val ports: List<SttEnginePort>
) : SttEnginePort {

    init {
        // Construction throws IllegalArgumentException on an empty list, so isSupported and every
        // lookup always have at least one port.
        require(ports.isNotEmpty()) { "At least one speech engine must be registered" }
    }

    /**
     * Filled only by listModels and keyed by model id; engineOwners is keyed by engine id.
     */
    private val modelOwners = LinkedHashMap<String, SttEnginePort>()
    private val engineOwners = LinkedHashMap<String, SttEnginePort>()

    override fun isSupported(): Boolean = ports.any(SttEnginePort::isSupported)

    override suspend fun listModels(): List<SttEngineModel> {
        val discovered = mutableListOf<SttEngineModel>()
        val owners = mutableMapOf<String, SttEnginePort>()
        val engines = mutableMapOf<String, SttEnginePort>()
        ports
            .forEach { port ->
                if (!port.isSupported()) return@forEach
                port.listModels().forEach { model ->
                    require(model.id !in owners) { "Duplicate speech model id: ${model.id}" }
                    val existingEngineOwner = engines[model.engineId]
                    // One port may list several models of the same engine. If port A lists m1 and
                    // m2 with engine "x", both pass, but port B then listing m3 with engine "x"
                    // fails here.
                    require(existingEngineOwner == null || existingEngineOwner === port) {
                        "Engine id ${model.engineId} is produced by more than one registered engine"
                    }
                    engines[model.engineId] = port
                    owners[model.id] = port
                    discovered += model
                }
            }
        // The maps are replaced only after the whole scan succeeds. A failed require throws before
        // this point and leaves the previous maps in place.
        modelOwners.clear()
        modelOwners.putAll(owners)
        engineOwners.clear()
        engineOwners.putAll(engines)
        return discovered
    }

    private suspend fun ownerForModel(modelId: String): SttEnginePort =
        modelOwners[modelId]
            ?: run {
                // On a miss, one full rescan runs so a model that appeared since the last listing
                // is found. A model that is still absent raises IllegalStateException, which the
                // Result-returning callers turn into a failure.
                listModels()
                modelOwners[modelId] ?: error("Unknown STT model: $modelId")
            }

    private suspend fun ownerForResolved(model: SttEngineResolvedModel): SttEnginePort =
        modelOwners[model.id] ?: engineOwners[model.engineId] ?: ownerForModel(model.id)

    // Cancellation is rethrown so the calling coroutine stops; any other failure becomes a failed Result.
    override suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SttEngineSetupEvent) -> Unit
    ): Result<SttEngineResolvedModel> = try {
        // getOrThrow turns the owner's failed Result into an exception that the catch below wraps
        // again, so callers get a single Result either way.
        Result.success(ownerForModel(modelId).prepare(modelId, inferenceBackend, onProgress).getOrThrow())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

    override suspend fun transcribe(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions
    ): Result<SttTranscriptionResult> = try {
        Result.success(ownerForResolved(model).transcribe(model, audioAbsolutePath, options).getOrThrow())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /**
     * This function cannot suspend, so there is no rescan, and a model with no known owner reports
     * false.
     */
    override fun supportsInMemoryPcm(model: SttEngineResolvedModel): Boolean =
        modelOwners[model.id]?.supportsInMemoryPcm(model)
            ?: engineOwners[model.engineId]?.supportsInMemoryPcm(model)
            ?: false

    override suspend fun transcribePcm(
        model: SttEngineResolvedModel,
        pcm16Le: ByteArray,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions
    ): Result<SttTranscriptionResult> = try {
        Result.success(
            ownerForResolved(model).transcribePcm(model, pcm16Le, sampleRateHz, channels, options).getOrThrow()
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

    override fun transcribeStreaming(
        model: SttEngineResolvedModel,
        audioAbsolutePath: String,
        options: SttTranscribeOptions
    ): Flow<SttTranscriptionEvent> = flow {
        // The owner is looked up only when the flow is collected. A lookup error reaches the
        // collector as a thrown exception rather than a Result.
        ownerForResolved(model).transcribeStreaming(model, audioAbsolutePath, options)
            .collect { emit(it) }
    }

    override fun transcribePcmStreaming(
        model: SttEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions
    ): Flow<SttTranscriptionEvent> = flow {
        ownerForResolved(model).transcribePcmStreaming(model, chunks, sampleRateHz, channels, options)
            .collect { emit(it) }
    }

    override suspend fun benchmark(
        model: SttEngineResolvedModel,
        backend: SttInferenceBackend,
        sampleAudioPath: String
    ): Result<SttBenchmarkResult> = try {
        Result.success(ownerForResolved(model).benchmark(model, backend, sampleAudioPath).getOrThrow())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

    override suspend fun unloadModel(modelId: String): Result<Unit> = try {
        // The owner maps are not changed here, so a deleted model stays routed to its port until
        // the next listModels.
        ownerForModel(modelId).unloadModel(modelId).getOrThrow()
        Result.success(Unit)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

    override suspend fun deleteModel(modelId: String): Result<Unit> = try {
        ownerForModel(modelId).deleteModel(modelId).getOrThrow()
        Result.success(Unit)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }

    override fun close() {
        // Each port is closed even if an earlier one throws, and those exceptions are dropped.
        ports.forEach { port -> runCatching { port.close() } }
    }
}
