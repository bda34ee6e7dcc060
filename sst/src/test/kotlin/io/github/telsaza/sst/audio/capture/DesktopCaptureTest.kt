/*
 * Exercises the desktop audio capture adapters end to end against StubMicrophoneMixer, which plays
 * back a WAV file named by a system property. Each test builds WAV fixtures in a per-instance temp
 * directory and drives the shared capture object through start, stop or cancel. It then checks the
 * written file, the in-memory copy, the chunk queue and the validator. Device selection lives in
 * the global DesktopInputSelectionState, so cleanUp cancels any capture left running, clears the
 * property and resets the selection before the directory is deleted.
 */
package io.github.telsaza.sst.audio.capture

import io.github.telsaza.sst.stub.microphone.StubMicrophoneMixer
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DesktopCaptureTest {
    private val dir = Files.createTempDirectory("capture").toFile()
    /**
     * The adapters are created once per test instance; the !! on audioCapture means a platform
     * without a capture adapter fails as soon as the class is constructed.
     */
    private val adapters = createDefaultSttAudioCapturePlatformAdapters()
    private val capture = adapters.audioCapture!!

    /** One second of a 16 kHz mono ramp, written as a WAV file. */
    private val samples = ByteArray(32_000) { i -> if (i % 2 == 0) (i / 2).toByte() else (i / 512 - 32).toByte() }

    /**
     * The frame count is bytes divided by frame size, so the same 32,000 bytes give 16,000 frames
     * in mono but only 8,000 in stereo.
     */
    private fun wav(name: String, pcm: ByteArray, rate: Float = 16_000f, channels: Int = 1): File {
        val format = AudioFormat(rate, 16, channels, true, false)
        val stream = AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / format.frameSize.toLong())
        return File(dir, name).also { AudioSystem.write(stream, AudioFileFormat.Type.WAVE, it) }
    }

    @AfterEach
    fun cleanUp() {
        // Cancelling first stops any recording a failed test left open, so it cannot keep writing
        // into the directory deleted below.
        runBlocking { capture.cancel() }
        System.clearProperty(StubMicrophoneMixer.WAV_PROPERTY)
        // The selection is global and would otherwise carry into the next test.
        DesktopInputSelectionState.selectedDeviceId = null
        dir.deleteRecursively()
    }

    @Test
    fun `devices list default first then the stand-in microphone, and an unknown id fails`() = runBlocking {
        val devices = adapters.inputDevices.listDevices()
        assertEquals(SttInputDevice("default", "Default System Input"), devices.first())
        assertTrue(SttInputDevice(StubMicrophoneMixer.NAME, StubMicrophoneMixer.NAME) in devices)
        // Padding around the name is accepted, and the stored id is the trimmed name.
        assertTrue(adapters.inputDevices.selectDevice(" ${StubMicrophoneMixer.NAME} ").isSuccess)
        assertEquals(StubMicrophoneMixer.NAME, adapters.inputDevices.selectedDeviceId)
        // A failed selection leaves the earlier choice in place, as the next assertion checks.
        assertTrue(adapters.inputDevices.selectDevice("no such mixer").isFailure)
        assertEquals(StubMicrophoneMixer.NAME, adapters.inputDevices.selectedDeviceId)
    }

    @Test
    fun `start then stop records the streamed samples into a valid WAV, in memory and live`() = runBlocking {
        System.setProperty(StubMicrophoneMixer.WAV_PROPERTY, wav("source.wav", samples).path)
        adapters.inputDevices.selectDevice(StubMicrophoneMixer.NAME).getOrThrow()
        val queue = SttPcmChunkQueue(32)
        // The parent folders do not exist yet, so start must create them.
        val output = File(dir, "new/folder/rec.wav")
        val config = SttAudioCaptureConfig(output.toOkioPath(), retainPcmInMemory = true, pcmChunkSink = queue)

        capture.start(config).getOrThrow()
        assertTrue(capture.isRecording)
        // A second start while recording fails instead of restarting the capture.
        assertTrue(capture.start(config).isFailure)
        delay(600)
        // No PCM is handed out while the recording is still running.
        assertNull((capture as SttCapturedPcmProvider).takeCapturedPcm())
        val path = capture.stop().getOrThrow()
        queue.finish()

        assertFalse(capture.isRecording)
        val info = SttWhisperWavValidator.validateWhisperInputFile(path)
        // Everything after the first 44 bytes must be sample data, as the size check against the
        // validator confirms.
        val data = output.readBytes().copyOfRange(44, output.length().toInt())
        assertEquals(data.size.toLong(), info.dataSizeBytes)
        assertTrue(info.durationMs in 500..3_000, "duration ${info.durationMs} ms")
        // The captured bytes must be an exact prefix of the source ramp, so no sample was dropped,
        // reordered or converted.
        assertArrayEquals(samples.copyOf(data.size), data)
        assertEquals(data.size.toLong(), (capture as SttAudioCaptureDiagnosticsProvider).captureSnapshot().bytesWritten)
        // takeCapturedPcm hands the buffer over once; the second call below returns null.
        assertEquals(SttCapturedPcm(16_000, 1, data), capture.takeCapturedPcm())
        assertNull(capture.takeCapturedPcm())
        // Concatenating every queued chunk must rebuild the same data, so all of it reached the
        // sink before finish.
        assertArrayEquals(data, queue.chunks.toList().reduce(ByteArray::plus))
        assertNull((capture as SttCaptureFailureProvider).captureFailure)
    }

    @Test
    fun `cancel deletes the partial file and stop without a recording fails`() = runBlocking {
        val output = File(dir, "rec.wav")
        capture.start(SttAudioCaptureConfig(output.toOkioPath())).getOrThrow()
        delay(100)
        assertTrue(output.exists())
        capture.cancel().getOrThrow()
        assertFalse(output.exists())
        assertFalse(capture.isRecording)
        // With nothing recording, stop fails rather than returning a path.
        assertTrue(capture.stop().isFailure)
        // A 24-bit sample width is refused at start.
        assertTrue(capture.start(SttAudioCaptureConfig(output.toOkioPath(), bitsPerSample = 24)).isFailure)
    }

    @Test
    fun `validator rejects a wrong rate, stereo and a truncated file`() {
        fun reason(file: File) =
            assertThrows<IllegalArgumentException> { SttWhisperWavValidator.validateWhisperInputFile(file.path) }.message!!
        assertTrue("sample rate: 8000Hz" in reason(wav("rate.wav", samples, rate = 8_000f)))
        assertTrue("channel count: 2" in reason(wav("stereo.wav", samples, channels = 2)))
        // Cutting the file to 1,000 bytes keeps the header, which still declares 32,000 data
        // bytes, so the data chunk claims more than the file holds.
        val truncated = wav("cut.wav", samples).apply { writeBytes(readBytes().copyOf(1_000)) }
        assertTrue("exceeds file size" in reason(truncated))
    }
}
