/*
 * Stand-in for a microphone (a Java Sound capture device), which this machine does not have:
 * a MixerProvider, registered in META-INF/services, that offers one mixer whose only line is a
 * StubMicrophoneLine. The line streams the WAV file named by the system property
 * sst.stub.microphone.wav in real time, or silence without it.
 */
package io.github.telsaza.sst.stub.microphone

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

class StubMicrophoneMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(StubMicrophoneMixer.INFO)

    override fun getMixer(info: Mixer.Info?): Mixer {
        require(info == null || info == StubMicrophoneMixer.INFO) { "Unknown mixer: $info" }
        return StubMicrophoneMixer
    }
}

object StubMicrophoneMixer : Mixer {
    const val NAME = "Stand-in microphone"
    const val WAV_PROPERTY = "sst.stub.microphone.wav"

    val INFO: Mixer.Info = object : Mixer.Info(
        NAME, "sst stubs", "Streams the WAV file named by $WAV_PROPERTY, or silence", "1"
    ) {}

    /** Signed 16-bit little-endian PCM at any rate and channel count. */
    private val LINE_INFO = DataLine.Info(
        TargetDataLine::class.java,
        AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED.toFloat(), false
        )
    )

    override fun getMixerInfo(): Mixer.Info = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(LINE_INFO)
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> =
        if (isLineSupported(info)) arrayOf(LINE_INFO) else emptyArray()

    /** A request for a capture line whose formats, if it names any, are all 16-bit PCM. */
    override fun isLineSupported(info: Line.Info): Boolean =
        info.lineClass.isAssignableFrom(TargetDataLine::class.java) &&
            (info !is DataLine.Info || info.formats.all(LINE_INFO::isFormatSupported))

    override fun getLine(info: Line.Info): Line {
        require(isLineSupported(info)) { "Line not supported: $info" }
        return StubMicrophoneLine(LINE_INFO)
    }

    override fun getMaxLines(info: Line.Info): Int = AudioSystem.NOT_SPECIFIED
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) =
        throw IllegalArgumentException("Synchronization is not supported")
    override fun unsynchronize(lines: Array<out Line>?) = Unit
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = false

    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() = Unit
    override fun close() = Unit
    override fun isOpen(): Boolean = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}
