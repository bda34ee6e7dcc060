/*
 * Drives the Parakeet engine from createParakeetLocalSpeechToText against a loopback HTTP server
 * that serves the bytes in the files map, provisioned into a JUnit temp directory by
 * DownloadManagerParakeetModelProvisioner. withEngine starts the server and builds a four-entry
 * catalog and the engine. It runs the test body, then closes the engine, the download manager and
 * the server in that order. Tests prepare a model, then transcribe a synthetic 16 kHz clip whose
 * tone spans fix the expected text, covering download progress, file reuse, failed artifacts,
 * hotword decoding and streaming partials.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import com.sun.net.httpserver.HttpServer
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.yukitoki.manager.DownloadManager
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ParakeetLocalSpeechToTextTest {
    @TempDir
    lateinit var dir: File

    /**
     * The three 1,100,000-byte artifacts use different moduli, so their SHA-256 values differ.
     */
    private val files = mapOf(
        "encoder.onnx" to ByteArray(1_100_000) { (it % 251).toByte() },
        "decoder.onnx" to ByteArray(1_100_000) { (it % 241).toByte() },
        "joiner.onnx" to ByteArray(1_100_000) { (it % 239).toByte() },
        "tokens.txt" to "<blk> 0\na 1\n".toByteArray(),
    )
    /**
     * Counts every HTTP request, so a second prepare can prove it fetched nothing.
     */
    private val requests = AtomicInteger()

    private fun sha(name: String) =
        MessageDigest.getInstance("SHA-256").digest(files.getValue(name)).joinToString("") { "%02x".format(it) }

    /**
     * folder prefixes the local file names so each catalog entry downloads into its own subfolder;
     * encoder and tokensSha let one entry point at a path the server lacks and another carry a
     * wrong checksum.
     */
    private fun option(
        id: String, folder: String, family: ParakeetModelFamily, base: String,
        tokensSha: String = sha("tokens.txt"), encoder: String = "encoder.onnx",
    ) =
        ParakeetLocalModelOption(
            id = id, displayName = id, preset = ParakeetLocalPreset.BALANCED, engineId = "parakeet-onnx", version = "v3",
            encoderUrl = "$base/$encoder", decoderUrl = "$base/decoder.onnx", joinerUrl = "$base/joiner.onnx",
            tokensUrl = "$base/tokens.txt",
            encoderFileName = "${folder}encoder.onnx", decoderFileName = "${folder}decoder.onnx",
            joinerFileName = "${folder}joiner.onnx", tokensFileName = "${folder}tokens.txt",
            encoderSha256 = sha("encoder.onnx"), decoderSha256 = sha("decoder.onnx"), joinerSha256 = sha("joiner.onnx"),
            tokensSha256 = tokensSha, family = family, languageHint = "en", languages = setOf("en"),
        )

    private fun withEngine(
        block: suspend CoroutineScope.(ParakeetLocalSpeechToText, List<ParakeetLocalModelOption>) -> Unit,
    ) = runBlocking {
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            // The request path without its leading slash is the file name; unknown names get 404
            // with a length of -1, which sends no body.
            val body = files[exchange.requestURI.path.removePrefix("/")]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val catalog = listOf(
            option("tdt", "", ParakeetModelFamily.TRANSDUCER, base),
            option("nemotron", "nemo/", ParakeetModelFamily.NEMOTRON_STREAMING, base),
            option("missing", "missing/", ParakeetModelFamily.TRANSDUCER, base, encoder = "gone.onnx"),
            option("corrupt", "corrupt/", ParakeetModelFamily.TRANSDUCER, base, tokensSha = "0".repeat(64)),
        )
        val manager = DownloadManager.create()
        val stt = createParakeetLocalSpeechToText(
            catalog, DownloadManagerParakeetModelProvisioner(manager, FileSystem.SYSTEM, dir.toOkioPath()),
        )
        try {
            assertEquals(catalog, stt.listModels())
            block(stt, catalog)
        } finally {
            stt.close()
            manager.close()
            server.stop(0)
        }
    }

    // 0.5 s silence, 1.2 s tone, 0.6 s silence, 0.8 s tone, 0.5 s silence at 16 kHz.
    private val pcm: ByteArray = run {
        // 57,600 samples are 3.6 s at 16 kHz; indices 8,000 to 27,200 are 0.5 to 1.7 s and 36,800
        // to 49,600 are 2.3 to 3.1 s, the spans the expected transcript names.
        val samples = ShortArray(57_600) { i ->
            if (i in 8_000 until 27_200 || i in 36_800 until 49_600) (9_000 * sin(i * 0.15)).toInt().toShort() else 0
        }
        // Each sample becomes two bytes, low byte first: even indices keep the value, and odd ones
        // shift it right by 8.
        ByteArray(samples.size * 2) { samples[it / 2].toInt().shr(8 * (it % 2)).toByte() }
    }

    private fun wav(): String {
        // le writes a value little-endian in the given number of bytes, as WAV header fields
        // require.
        fun le(value: Int, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }
        // A 44-byte header: RIFF size 36 plus data, a 16-byte fmt chunk with PCM format 1, one
        // channel, 16,000 Hz, 32,000 bytes per second, 2-byte frames of 16 bits, then the data
        // size.
        val header = "RIFF".toByteArray() + le(36 + pcm.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) +
            le(1, 2) + le(16_000, 4) + le(32_000, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(pcm.size, 4)
        return File(dir, "speech.wav").apply { writeBytes(header + pcm) }.absolutePath
    }

    @Test
    fun `prepare downloads with progress, verifies, reuses files and fails on a missing or corrupt artifact`() = withEngine { stt, catalog ->
        val seen = CopyOnWriteArrayList<ParakeetLocalSetupEvent>()
        // Unconfined starts collecting at once in the current thread, so the subscription exists
        // before prepare begins emitting.
        val watcher = launch(Dispatchers.Unconfined) { stt.setup.collect { seen += it } }
        val model = stt.prepare(catalog[0]).getOrThrow()
        watcher.cancel()
        assertTrue(seen.any { it.state == ParakeetLocalSetupState.DOWNLOADING && (it.bytesDownloaded ?: 0) > 0 })
        assertTrue(seen.any { it.state == ParakeetLocalSetupState.DOWNLOADING && it.artifactId == "Tokens" })
        assertEquals(ParakeetLocalSetupState.READY, seen.last().state)
        // The first entry has an empty folder, so its files sit directly in the temp directory.
        assertEquals(File(dir, "encoder.onnx").absolutePath, model.encoderPath)
        files.forEach { (name, bytes) -> assertTrue(File(dir, name).readBytes().contentEquals(bytes)) }
        // prepare also leaves a non-empty bpe.vocab beside the downloaded files.
        assertTrue(File(dir, "bpe.vocab").length() > 0)

        // Preparing again with verified files must not touch the server, so the request count must
        // stay the same.
        val before = requests.get()
        assertTrue(stt.prepare(catalog[0]).isSuccess)
        assertEquals(before, requests.get(), "verified files are reused")

        // The last two entries fail, one on a 404 and one on a digest mismatch, and each leaves
        // the setup state FAILED.
        for (broken in catalog.drop(2)) {
            assertTrue(stt.prepare(broken).isFailure, broken.id)
            assertEquals(ParakeetLocalSetupState.FAILED, stt.setup.value.state)
        }
    }

    @Test
    fun `transducer transcribes a file and PCM, hotwords take the contextual path, unload and close`() = withEngine { stt, catalog ->
        val model = stt.prepare(catalog[0]).getOrThrow()
        // These spans match the tone regions of pcm.
        val expected = "[speech 0.50-1.70] [speech 2.30-3.10]"
        val fromFile = stt.transcribeFile(model, wav()).getOrThrow()
        assertEquals(expected, fromFile.text)
        assertEquals("greedy_search", fromFile.engineMetadata["parakeet_decode_method"])
        // A single segment covers the whole clip, ending at its 3,600 ms length.
        assertEquals(3_600L, fromFile.segments.single().endMs)
        assertEquals(expected, stt.transcribePcm(model, pcm).getOrThrow().text)
        // 32,000 zero bytes are one second of silence, which fails with a no-speech message.
        assertTrue(stt.transcribePcm(model, ByteArray(32_000)).exceptionOrNull()!!.message!!.contains("No speech"))

        // These three entries yield a hotword count of 1 and switch decoding from greedy_search to
        // modified_beam_search, while the text stays the same.
        val biased = stt.transcribeFile(model, wav(), hotwords = listOf(" Kotlin ", "kotlin", "/")).getOrThrow()
        assertEquals(expected, biased.text)
        assertEquals("modified_beam_search", biased.engineMetadata["parakeet_decode_method"])
        assertEquals("1", biased.engineMetadata["parakeet_hotword_count"])

        // After unloading, transcribing with the same resolved model fails.
        assertTrue(stt.unloadModel(model.id).isSuccess)
        assertTrue(stt.transcribeFile(model, wav()).isFailure)
    }

    @Test
    fun `nemotron streams partials then completed from a file and from PCM chunks`() = withEngine { stt, catalog ->
        val model = stt.prepare(catalog[1]).getOrThrow()
        assertEquals(ParakeetModelFamily.NEMOTRON_STREAMING, model.family)
        // Each partial repeats the text so far, and the completed result equals the last partial.
        val partials = listOf("[speech 1.00-2.20]", "[speech 1.00-2.20] [speech 2.80-3.60]")
        val runs = listOf(
            stt.transcribeFileStreaming(model, wav()).toList(),
            stt.transcribePcmStreaming(model, pcm.asList().chunked(3_200) { it.toByteArray() }.asFlow()).toList(),
        )
        for (events in runs) {
            assertEquals(partials, events.filterIsInstance<SttTranscriptionEvent.Partial>().map { it.text })
            assertEquals(partials.last(), (events.last() as SttTranscriptionEvent.Completed).result.text)
        }

        // Hotwords are refused for the streaming family with a single Failed event.
        val rejected = stt.transcribeFileStreaming(model, wav(), hotwords = listOf("Kotlin")).toList().single()
        assertEquals(SttErrorCode.UNSUPPORTED_CAPABILITY, (rejected as SttTranscriptionEvent.Failed).error.code)
    }
}
