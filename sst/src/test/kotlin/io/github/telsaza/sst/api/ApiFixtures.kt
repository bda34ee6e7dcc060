/*
 * Test fixtures for the speech API tests. FakeEngine is a SpeechEngine whose transcripts are
 * computed from the length of the audio it gets. writeWav produces the 16-bit mono WAV files that
 * FakeEngine measures. LoopbackMirror is a local HTTP server paired with a Ktor client that sends
 * every request to it. FakeEngine.transcribe reads the same 44-byte header and 2 bytes per sample
 * that writeWav writes, so a 16 kHz WAV of N seconds comes back as "heard N s". The value and
 * failure extensions unwrap a SpeechOutcome or fail the running test.
 */
package io.github.telsaza.sst.api

import com.sun.net.httpserver.HttpServer
import io.github.telsaza.sst.SpeechBenchmarkResult
import io.github.telsaza.sst.SpeechEngine
import io.github.telsaza.sst.SpeechEngineModel
import io.github.telsaza.sst.SpeechEngineResolvedModel
import io.github.telsaza.sst.SpeechEngineSetupEvent
import io.github.telsaza.sst.SpeechEngineSetupState
import io.github.telsaza.sst.SpeechOutcome
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.junit.jupiter.api.Assertions.fail

/** A caller's own engine (the library's extension point): two models, transcripts tell the audio length. */
class FakeEngine(private val id: String = "fake", private val failingPrepares: Int = 0, private val owner: String = id) :
    SpeechEngine {
    /**
     * Log of what reached the engine, as "prepare:<id>", "unload:<id>", "delete:<id>" and "close",
     * in call order; tests compare it against expected sequences, and the list is synchronized so
     * appends from any thread are kept.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Counts every prepare call, failed ones included, and is compared against failingPrepares.
     */
    private var prepares = 0
    /** When set, prepare keeps reporting progress until it completes. */
    var gate: CompletableDeferred<Unit>? = null

    override fun isSupported() = true

    override suspend fun listModels() = listOf(
        SpeechEngineModel("$id-batch", "Fake batch", owner, "1", expectedSizeBytes = 1_000, languages = setOf("en", "de")),
        SpeechEngineModel("$id-live", "Fake live", owner, "1", expectedSizeBytes = 2_000, languages = setOf("en"), supportsStreaming = true),
    )

    override suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SpeechEngineSetupEvent) -> Unit,
    ): Result<SpeechEngineResolvedModel> {
        calls += "prepare:$modelId"
        // Half-done download of 500 of 1,000 bytes; J6 waits for exactly this 0.5 fraction in the
        // runtime state.
        val progress = SpeechEngineSetupEvent(SpeechEngineSetupState.DOWNLOADING, 0.5f, "half", 500, 1_000)
        onProgress(progress)
        // The orchestrator drops progress that arrives while its setup lock is held, so a gated
        // prepare keeps reporting until the test opens the gate.
        gate?.let { while (!it.isCompleted) { delay(20); onProgress(progress) } }
        // The first failingPrepares calls fail and later ones succeed; with failingPrepares = 1,
        // call 0 fails (0 < 1) and call 1 passes (1 < 1 is false).
        if (prepares++ < failingPrepares) return Result.failure(IOException("mirror down"))
        // Throws NoSuchElementException for any id other than the two listed.
        val model = listModels().first { it.id == modelId }
        return Result.success(
            SpeechEngineResolvedModel(modelId, model.displayName, id, "1", "/models/$modelId", executionMode = model.executionMode),
        )
    }

    /**
     * Seconds = (file size − 44-byte header) / 32,000 bytes per second (16 kHz × 2 bytes); a
     * one-second writeWav file is 32,044 bytes, which gives "heard 1.0 s". This always returns
     * success, even for a missing file, whose length is 0.
     */
    override suspend fun transcribe(model: SpeechEngineResolvedModel, audioAbsolutePath: String, options: SttTranscribeOptions) =
        Result.success(heard((File(audioAbsolutePath).length() - 44) / 32_000.0, options))

    override fun transcribeStreaming(model: SpeechEngineResolvedModel, audioAbsolutePath: String, options: SttTranscribeOptions) =
        flow {
            emit(SttTranscriptionEvent.Partial("heard"))
            emit(SttTranscriptionEvent.Completed(heard((File(audioAbsolutePath).length() - 44) / 32_000.0, options)))
        }

    override fun transcribePcmStreaming(
        model: SpeechEngineResolvedModel,
        chunks: Flow<ByteArray>,
        sampleRateHz: Int,
        channels: Int,
        options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> = flow {
        var bytes = 0L
        // Each chunk emits a partial with the running byte total, e.g. "3200 bytes".
        chunks.collect { bytes += it.size; emit(SttTranscriptionEvent.Partial("$bytes bytes")) }
        // Assumes 2 bytes per sample: 32,000 bytes at 16,000 Hz mono gives 32,000 / (2 × 16,000 ×
        // 1) = 1.0 s.
        emit(SttTranscriptionEvent.Completed(heard(bytes / (2.0 * sampleRateHz * channels), options)))
    }

    override suspend fun benchmark(model: SpeechEngineResolvedModel, backend: SttInferenceBackend, sampleAudioPath: String) =
        Result.success(SpeechBenchmarkResult(backend, latencyMs = 12, realtimeFactor = 0.25, approved = true))

    override suspend fun unloadModel(modelId: String) = Result.success(Unit).also { calls += "unload:$modelId" }
    override suspend fun deleteModel(modelId: String) = Result.success(Unit).also { calls += "delete:$modelId" }
    override fun close() { calls += "close" }

    private fun heard(seconds: Double, options: SttTranscribeOptions) =
        SttTranscriptionResult("heard %.1f s".format(seconds), emptyList(), options.languageHint)
}

/** 16-bit PCM WAV of a 440 Hz tone. */
fun writeWav(file: File, seconds: Double, rate: Int = 16_000): String {
    // Truncates, so 1.0 s at 16,000 Hz gives 16,000 samples, or 32,000 data bytes.
    val samples = (seconds * rate).toInt()
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // Standard RIFF header: chunk size, 16-byte fmt block, PCM format 1, one channel, sample rate,
    // byte rate rate × 2, block align 2, 16 bits, then the data size.
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    // Peak amplitude 8,000, well inside the 16-bit range, so no sample overflows the short.
    repeat(samples) { buffer.putShort((sin(it * 2 * Math.PI * 440 / rate) * 8_000).toInt().toShort()) }
    file.writeBytes(buffer.array())
    return file.absolutePath
}

/** A model hub mirror on 127.0.0.1 answering every path with bytes that are not the pinned model. */
class LoopbackMirror : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the OS pick a free port, which client() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            // Same body and status 200 for every path, so any checksum over the download fails.
            val body = "not the pinned model".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** A client whose every request, the catalog's hub URLs included, goes to this mirror. */
    fun client(): HttpClient = HttpClient(Java) {
        install(createClientPlugin("LoopbackMirror") {
            onRequest { request, _ ->
                request.url.protocol = URLProtocol.HTTP
                request.url.host = "127.0.0.1"
                request.url.port = server.address.port
            }
        })
    }

    override fun close() = server.stop(0)
}

/**
 * fail throws, ending the test with the outcome's error in the message.
 */
fun <T> SpeechOutcome<T>.value(): T = when (this) {
    is SpeechOutcome.Success -> value
    is SpeechOutcome.Failure -> fail("expected success, got $error")
}

/**
 * Returns the error of a Failure; a Success fails the test instead.
 */
val SpeechOutcome<*>.failure get() = (this as? SpeechOutcome.Failure)?.error ?: fail("expected failure, got $this")
