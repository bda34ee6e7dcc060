/*
 * Runs the engine from createWhisperLocalSpeechToText against a loopback server that serves one 9
 * MiB model file and counts requests, with downloads stored under a per-instance temp directory.
 * Properties are initialized in declaration order, so the model bytes, their digest and the
 * started server all exist before option() builds the catalog entry for stt. Tests synthesize
 * 16-bit WAV files with 440 Hz tones over given spans and compare the transcript with those spans.
 * tearDown closes the engine, the downloader and the server, then removes the directory.
 */
package io.github.telsaza.sst.engine.whispercpp

import com.sun.net.httpserver.HttpServer
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttModelStorage
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.yukitoki.manager.DownloadManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J19 through createWhisperLocalSpeechToText, the real whisper_jni library and a loopback server. */
class WhisperLocalSpeechToTextTest {
    private val dir: File = Files.createTempDirectory("whisper-test").toFile()
    /**
     * 9 MiB of bytes from i * 31; their SHA-256 hex on the next line is the expected checksum.
     */
    private val model = ByteArray(9 * 1024 * 1024) { (it * 31).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
    private val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            // Only this path is served; any other gets 404 with no body.
            val found = exchange.requestURI.path == "/ggml-test.bin"
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) model.size.toLong() else -1)
            if (found) exchange.responseBody.write(model)
            exchange.close()
        }
        start()
    }
    private val downloads = DownloadManager.create()
    /**
     * Declared after server, model and sha because option() reads all three while this initializer
     * runs.
     */
    private val stt = createWhisperLocalSpeechToText(
        listOf(option()),
        DownloadManagerWhisperModelProvisioner(downloads, modelDirectory = File(dir, "models").toOkioPath()),
    )

    private fun assertHas(text: String, part: String) = assertTrue(text.contains(part), text)

    @AfterEach
    fun tearDown() {
        stt.close()
        downloads.close()
        server.stop(0)
        dir.deleteRecursively()
    }

    /**
     * file changes only the URL, so the missing variant still targets the same local
     * ggml-test.bin; sha256 allows a wrong checksum.
     */
    private fun option(file: String = "ggml-test.bin", sha256: String = sha) = WhisperLocalModelOption(
        id = "whisper-test", displayName = "Whisper Test", preset = WhisperLocalPreset.FAST, engineId = "whispercpp",
        version = "v1", downloadUrl = "http://127.0.0.1:${server.address.port}/$file", fileName = "ggml-test.bin",
        expectedSizeBytes = model.size.toLong(), sha256 = sha256,
    )

    /** A 16-bit mono WAV: a 440 Hz tone over each (start, end) span in seconds, silence elsewhere. */
    private fun wav(name: String, seconds: Double, vararg tones: Pair<Double, Double>, rate: Int = 16_000): String {
        // For example, 3.5 s at 16 kHz is 56,000 samples; a sample is tone when its time falls
        // inside any span, start inclusive and end exclusive.
        val samples = (seconds * rate).toInt()
        val pcm = ByteArrayOutputStream()
        for (i in 0 until samples) {
            val t = i.toDouble() / rate
            // The tone amplitude is 0.3 of full scale, about 9,830, written low byte first.
            val v = if (tones.any { t >= it.first && t < it.second }) (0.3 * 32767 * sin(2 * PI * 440 * t)).toInt() else 0
            pcm.write(v and 0xFF); pcm.write((v shr 8) and 0xFF)
        }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            // DataOutputStream writes big-endian, so values are byte-reversed to give the
            // little-endian fields WAV uses.
            fun int(v: Int) = writeInt(Integer.reverseBytes(v))
            fun short(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // Header fields: RIFF size 36 plus data, a 16-byte PCM fmt chunk for one channel, the
            // rate, a byte rate of rate * 2, 2-byte frames of 16 bits, then the data size.
            writeBytes("RIFF"); int(36 + pcm.size()); writeBytes("WAVEfmt "); int(16); short(1); short(1)
            int(rate); int(rate * 2); short(2); short(16); writeBytes("data"); int(pcm.size()); write(pcm.toByteArray())
        }
        return File(dir, name).apply { writeBytes(out.toByteArray()) }.absolutePath
    }

    @Test
    fun `prepare downloads and verifies once, falls back to the CPU, transcribes, unloads and closes`() = runBlocking {
        val resolved = stt.prepare(option()).getOrThrow()
        assertEquals(WhisperLocalSetupState.READY, stt.setup.value.state)
        // The first prepare downloads the file with exactly one request.
        assertEquals(1, requests.get())
        assertEquals(File(dir, "models/ggml-test.bin").path, resolved.localModelPath)
        // Asking for CUDA reuses the verified file and resolves to CPU, with the fallback flagged
        // and a reason naming the missing backend.
        val cuda = stt.prepare(option(), inferenceBackend = SttInferenceBackend.CUDA).getOrThrow()
        assertEquals(1, requests.get(), "a verified model file is reused without a request")
        assertEquals(SttInferenceBackend.CPU to true, cuda.selectedInferenceBackend to cuda.backendFallbackUsed)
        assertHas(cuda.backendFallbackReason.orEmpty(), "Backend CUDA is not built into whisper_jni")

        val result = stt.transcribeFile(resolved, wav("two.wav", 3.5, 0.5 to 1.7, 2.5 to 3.0)).getOrThrow()
        // The expected spans match the two tones placed at 0.5 to 1.7 s and 2.5 to 3.0 s.
        assertEquals("[speech 0.50-1.70] [speech 2.50-3.00]", result.text)
        assertEquals(listOf(500L to 1700L, 2500L to 3000L), result.segments.map { it.startMs to it.endMs })
        assertEquals(listOf("[speech 0.50-1.70]", "[speech 2.50-3.00]"), result.segments.map { it.text })
        // The hint de-DE comes back as the bare language code de.
        val german = stt.transcribeFile(resolved, wav("de.wav", 1.0, 0.2 to 0.8), SttTranscribeOptions(languageHint = "de-DE"))
        assertEquals("de", german.getOrThrow().detectedLanguage)

        // A clip of pure silence fails with this exact message.
        assertEquals("No speech detected", stt.transcribeFile(resolved, wav("silence.wav", 2.0)).exceptionOrNull()?.message)
        // A 44.1 kHz file is refused with a message asking for 16 kHz mono input.
        val wrongRate = stt.transcribeFile(resolved, wav("cd.wav", 1.0, 0.0 to 1.0, rate = 44_100)).exceptionOrNull()
        assertHas(wrongRate?.message.orEmpty(), "16 kHz mono")

        assertTrue(stt.unloadModel(resolved.id).isSuccess)
        assertHas(stt.transcribeFile(resolved, wav("after.wav", 1.0)).exceptionOrNull()?.message.orEmpty(), "Model not loaded")
    }

    @Test
    fun `the default factory fails prepare with the download error on a wrong checksum or an HTTP error`() = runBlocking {
        // SttModelStorage's directory is global, so it is pointed into the temp directory here and
        // reset in the finally block.
        SttModelStorage.useDirectory(File(dir, "models").toOkioPath())
        val default = createDefaultWhisperLocalSpeechToText { HttpClient(Java) }
        try {
            val mismatch = default.prepare(option(sha256 = "0".repeat(64))).exceptionOrNull()
            assertHas(mismatch?.message.orEmpty(), "SHA-256 mismatch")
            assertEquals(WhisperLocalSetupState.FAILED, default.setup.value.state)
            // After a checksum mismatch, no model file is left at the target path.
            assertFalse(File(dir, "models/ggml-test.bin").exists())

            val missing = default.prepare(option(file = "missing.bin")).exceptionOrNull()
            // The HTTP status appears in the failure message.
            assertHas(missing?.message.orEmpty(), "Model download failed: HTTP 404")
        } finally {
            default.close()
            SttModelStorage.useDirectory(null)
        }
    }
}
