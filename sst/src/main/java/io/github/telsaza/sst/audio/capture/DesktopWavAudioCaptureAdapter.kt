/*
 * The desktop recorder. start opens a Java Sound capture line (the selected mixer by name, or the
 * system default line for no selection or "default") and a reader thread that writes what the line
 * delivers into a 16-bit PCM WAV file, keeps an in-memory copy when the config asks for one,
 * forwards live chunks to the config's sink and feeds the input level. stop drains the line's
 * tail, finishes forwarding and writes the final RIFF/data sizes; cancel closes everything and
 * deletes the partial file. A capture failure (a stalled or failing line, a live sink that fell
 * behind) is published through captureFailure, and the adapter keeps reporting isRecording until
 * it is stopped or cancelled.
 */
package io.github.telsaza.sst.audio.capture

import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.FileHandle

internal class DesktopWavAudioCaptureAdapter(
    private val selectionState: DesktopInputSelectionState,
) : SttAudioCaptureAdapter,
    SttCapturedPcmProvider,
    SttAudioCaptureDiagnosticsProvider,
    SttCaptureFailureProvider {

    /** One recording: everything start opens and stop or cancel releases. */
    private class Session(
        val config: SttAudioCaptureConfig,
        val line: TargetDataLine,
        val file: FileHandle,
        val retained: ByteArrayOutputStream?,
        val forwarder: SttLivePcmForwarder?,
    ) {
        val buffer = ByteArray(config.sampleRateHz * ReadBufferMs / 1_000 * config.channels * 2)
        @Volatile var running = true
        var reader: Thread? = null
    }

    private val fileSystem = PlatformSttAudioFileSystem.default
    /** Serializes start, stop and cancel. */
    private val lock = Mutex()
    private var session: Session? = null
    private val voiceLevel = SttVoiceLevelProcessor()
    private var lastFrameAtMs = 0L
    @Volatile private var capturedPcm: SttCapturedPcm? = null
    @Volatile private var bytesWritten = 0L
    @Volatile private var lastBufferWriteEpochMs: Long? = null
    @Volatile private var outputPath: String? = null

    @Volatile override var isRecording: Boolean = false
        private set
    @Volatile override var inputLevel: Float = 0f
        private set
    /** Read for every buffer, so a change applies to the running recording. */
    @Volatile override var audioProcessing: SttAudioProcessingConfig = SttAudioProcessingConfig()
    @Volatile override var captureFailure: String? = null
        private set

    override suspend fun start(config: SttAudioCaptureConfig): Result<Unit> = lock.withLock {
        if (isRecording) return@withLock Result.failure(IllegalStateException("Recording is already in progress"))
        runCatching {
            require(config.bitsPerSample == 16) {
                "Only 16-bit PCM capture is supported, not ${config.bitsPerSample}-bit"
            }
            withContext(Dispatchers.IO) { open(config) }
        }
    }

    override suspend fun stop(): Result<String> = lock.withLock {
        val s = session ?: return@withLock Result.failure(IllegalStateException("Recorder is not running"))
        withContext(Dispatchers.IO) {
            runCatching {
                s.running = false
                s.reader?.join()
                captureFailure?.let { error(it) }
                // Stopping the line first ends the tail: what it captured before stays readable.
                s.line.stop()
                drainAvailableCaptureTail(s.buffer, s.line::available, s.line::read) { consume(s, it) }
                s.forwarder?.let(::finishForwarding)
                s.line.close()
                writeWavHeader(s.file, s.config, bytesWritten)
                s.file.close()
                capturedPcm = s.retained?.let {
                    SttCapturedPcm(s.config.sampleRateHz, s.config.channels, it.toByteArray())
                }
                s.config.outputPath.toString()
            }.onFailure { release(s) }
        }.also {
            session = null
            isRecording = false
            inputLevel = 0f
        }
    }

    override suspend fun cancel(): Result<Unit> = lock.withLock {
        session?.let { s -> withContext(Dispatchers.IO) { release(s) } }
        session = null
        isRecording = false
        inputLevel = 0f
        capturedPcm = null
        Result.success(Unit)
    }

    /** Hands the PCM of the last stopped recording over once; null when none was retained. */
    @Synchronized
    override fun takeCapturedPcm(): SttCapturedPcm? = capturedPcm.also { capturedPcm = null }

    override fun captureSnapshot(): SttAudioCaptureSnapshot =
        SttAudioCaptureSnapshot(isRecording, inputLevel, bytesWritten, lastBufferWriteEpochMs, outputPath)

    private fun open(config: SttAudioCaptureConfig) {
        capturedPcm = null
        captureFailure = null
        bytesWritten = 0L
        lastBufferWriteEpochMs = null
        outputPath = config.outputPath.toString()
        voiceLevel.reset()
        inputLevel = 0f
        val line = openLine(AudioFormat(config.sampleRateHz.toFloat(), 16, config.channels, true, false))
        val file = try {
            config.outputPath.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.openReadWrite(config.outputPath).also {
                it.resize(0L)
                writeWavHeader(it, config, 0L)
            }
        } catch (e: Throwable) {
            line.close()
            throw e
        }
        val bytesPerSecond = config.sampleRateHz * config.channels * 2
        val forwarder = config.pcmChunkSink?.let {
            SttLivePcmForwarder(
                it,
                config.sampleRateHz,
                config.channels,
                bytesPerSecond * LiveChunkMs / 1_000,
                bytesPerSecond * LiveBacklogSeconds,
                ::nowEpochMs,
            )
        }
        val s = Session(config, line, file, if (config.retainPcmInMemory) ByteArrayOutputStream() else null, forwarder)
        lastFrameAtMs = nowEpochMs()
        line.start()
        session = s
        isRecording = true
        s.reader = thread(name = "sst-desktop-capture", isDaemon = true) { readLoop(s) }
    }

    private fun openLine(format: AudioFormat): TargetDataLine {
        val info = DataLine.Info(TargetDataLine::class.java, format)
        val deviceId = selectionState.selectedDeviceId
        val line = if (deviceId == null || deviceId == "default") {
            AudioSystem.getLine(info)
        } else {
            val mixerInfo = AudioSystem.getMixerInfo().firstOrNull { it.name == deviceId }
                ?: error("Input device '$deviceId' is not available")
            AudioSystem.getMixer(mixerInfo).getLine(info)
        } as TargetDataLine
        line.open(format)
        return line
    }

    /**
     * Reads whatever the line has ready, whole frames only, and never blocks on it, so a line
     * that stops delivering is caught by the stall detector. The first failure ends the loop.
     */
    private fun readLoop(s: Session) {
        val stall = SttCaptureStallDetector(StallTimeoutMs, ::nowEpochMs)
        val frameBytes = s.config.channels * 2
        try {
            while (s.running) {
                val readable = s.line.available().coerceAtMost(s.buffer.size)
                val read = if (readable >= frameBytes) s.line.read(s.buffer, 0, readable - readable % frameBytes) else 0
                val failure = if (read > 0) {
                    stall.onAudio()
                    consume(s, read)
                    s.forwarder?.failure
                } else {
                    Thread.sleep(EmptyReadPauseMs)
                    stall.onEmptyRead()
                }
                if (failure != null) {
                    captureFailure = failure
                    return
                }
            }
        } catch (e: Exception) {
            captureFailure = "Audio capture failed: ${e.message ?: e}"
        }
    }

    /**
     * The level follows the microphone before processing; what processing leaves (nothing for
     * removed silence) goes to the file, the retained copy and the live forwarder.
     */
    private fun consume(s: Session, length: Int) {
        val now = nowEpochMs()
        val rms = SttPcm16AudioInspector.analyze(s.buffer.copyOf(length - length % 2), s.config.sampleRateHz).rms
        voiceLevel.onFrame(rms.toFloat(), (now - lastFrameAtMs).toFloat())
        lastFrameAtMs = now
        inputLevel = voiceLevel.displayLevel
        val usable = SttPcm16BufferProcessor.process(s.buffer, length, audioProcessing)
        if (usable <= 0) return
        s.file.write(WavHeaderBytes + bytesWritten, s.buffer, 0, usable)
        s.retained?.write(s.buffer, 0, usable)
        s.forwarder?.append(s.buffer, 0, usable)
        bytesWritten += usable
        lastBufferWriteEpochMs = now
    }

    /** Offers the rest to the sink until it takes all of it, giving up after LiveFinishTimeoutMs. */
    private fun finishForwarding(forwarder: SttLivePcmForwarder) {
        val deadline = nowEpochMs() + LiveFinishTimeoutMs
        while (!forwarder.finish() && forwarder.failure == null) {
            if (nowEpochMs() >= deadline) forwarder.giveUp() else Thread.sleep(EmptyReadPauseMs)
        }
        forwarder.failure?.let { error(it) }
    }

    private fun release(s: Session) {
        s.running = false
        s.reader?.join()
        runCatching { s.line.close() }
        runCatching { s.file.close() }
        runCatching { fileSystem.delete(s.config.outputPath) }
    }

    private fun writeWavHeader(file: FileHandle, config: SttAudioCaptureConfig, dataBytes: Long) {
        val frameBytes = config.channels * 2
        val header = Buffer()
            .writeUtf8("RIFF").writeIntLe((WavHeaderBytes - 8 + dataBytes).toInt())
            .writeUtf8("WAVE").writeUtf8("fmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(config.channels)
            .writeIntLe(config.sampleRateHz).writeIntLe(config.sampleRateHz * frameBytes)
            .writeShortLe(frameBytes).writeShortLe(16)
            .writeUtf8("data").writeIntLe(dataBytes.toInt())
        file.write(0L, header, header.size)
    }

    private fun nowEpochMs(): Long = System.currentTimeMillis()

    private companion object {
        const val WavHeaderBytes = 44L
        const val ReadBufferMs = 20
        const val EmptyReadPauseMs = 5L
        const val StallTimeoutMs = 5_000L
        const val LiveChunkMs = 100
        const val LiveBacklogSeconds = 10
        const val LiveFinishTimeoutMs = 5_000L
    }
}
