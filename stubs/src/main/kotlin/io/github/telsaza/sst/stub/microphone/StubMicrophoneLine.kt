/*
 * Stand-in for a microphone's capture line (part of the stand-in microphone, see
 * StubMicrophoneMixerProvider). On open it reads the system property sst.stub.microphone.wav:
 * the named WAV file (converted to the opened format where Java Sound can) is then delivered at
 * the pace of a real device, counted from start(); after the file, or without the property, the
 * line delivers silence. Nothing is produced while the line is stopped; what was produced and not
 * yet read stays available.
 */
package io.github.telsaza.sst.stub.microphone

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.TargetDataLine

class StubMicrophoneLine(private val info: DataLine.Info) : TargetDataLine {
    private var format = AudioFormat(16_000f, 16, 1, true, false)
    private var source: AudioInputStream? = null
    @Volatile private var open = false
    @Volatile private var running = false
    private var startedAtNanos = 0L
    private var producedNanos = 0L
    private var consumedBytes = 0L

    override fun open(format: AudioFormat, bufferSize: Int) = open(format)

    @Synchronized
    override fun open(format: AudioFormat) {
        if (open) return
        if (!info.isFormatSupported(format)) throw LineUnavailableException("Unsupported format: $format")
        val wav = System.getProperty(StubMicrophoneMixer.WAV_PROPERTY)
        source = wav?.let {
            try {
                AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(File(it)))
            } catch (e: Exception) {
                throw LineUnavailableException("Cannot stream $it as $format: ${e.message}")
            }
        }
        this.format = format
        producedNanos = 0L
        consumedBytes = 0L
        open = true
    }

    override fun open() = open(format)

    @Synchronized
    override fun close() {
        running = false
        open = false
        source?.close()
        source = null
    }

    @Synchronized
    override fun start() {
        if (!open || running) return
        startedAtNanos = System.nanoTime()
        running = true
    }

    @Synchronized
    override fun stop() {
        if (!running) return
        producedNanos += System.nanoTime() - startedAtNanos
        running = false
    }

    /** Bytes produced so far by the real-time clock and not yet read. */
    @Synchronized
    override fun available(): Int {
        if (!open) return 0
        val nanos = producedNanos + if (running) System.nanoTime() - startedAtNanos else 0L
        val frames = nanos * format.sampleRate.toLong() / 1_000_000_000L
        return (frames * format.frameSize - consumedBytes).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /** Blocks until [len] bytes are read, or returns early once the line is stopped or closed. */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        require(len % format.frameSize == 0) { "Length $len is not a whole number of frames" }
        var done = 0
        while (done < len) {
            val n = take(b, off + done, len - done)
            if (n > 0) done += n else if (running) Thread.sleep(1) else break
        }
        return done
    }

    @Synchronized
    private fun take(b: ByteArray, off: Int, len: Int): Int {
        val n = minOf(available(), len)
        if (n <= 0) return 0
        var filled = 0
        while (filled < n) {
            val got = source?.read(b, off + filled, n - filled) ?: -1
            if (got < 0) break
            filled += got
        }
        b.fill(0, off + filled, off + n)
        consumedBytes += n
        return n
    }

    override fun drain() = Unit

    /** Discards what was produced and not yet read. */
    @Synchronized
    override fun flush() {
        val n = available()
        if (n > 0) take(ByteArray(n), 0, n)
    }

    override fun isRunning(): Boolean = running
    override fun isActive(): Boolean = running
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize(): Int = format.frameSize * format.sampleRate.toInt()
    override fun getFramePosition(): Int = longFramePosition.toInt()
    @Synchronized
    override fun getLongFramePosition(): Long = consumedBytes / format.frameSize
    override fun getMicrosecondPosition(): Long = longFramePosition * 1_000_000L / format.sampleRate.toLong()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()

    override fun getLineInfo(): Line.Info = info
    override fun isOpen(): Boolean = open
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}
