/*
 * Takes PCM chunks through the sink interface, checks that they arrive in order with an unchanging
 * format, and passes their raw bytes into a bounded channel that is read through chunks. The first
 * accepted chunk fixes the sample rate and channel count, and later chunks must match them. After
 * finish or cancel, every offer is refused.
 */
package io.github.telsaza.sst.audio.capture

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

public class SttPcmChunkQueue(capacity: Int = DEFAULT_CAPACITY) : SttPcmChunkSink {
    init {
        require(capacity > 0) { "capacity must be greater than zero" }
    }

    private val channel = Channel<ByteArray>(capacity)
    private var nextSequence = 0L
    private var sampleRateHz: Int? = null
    private var channels: Int? = null
    private var closed = false

    public val chunks: Flow<ByteArray> = channel.receiveAsFlow()

    public override fun offer(chunk: SttPcmChunk): Boolean {
        // The sequence must equal the number of chunks accepted so far, so a refused chunk must be
        // offered again with the same number before any later one.
        if (closed || chunk.sequence != nextSequence || chunk.pcm16Le.isEmpty()) return false
        val expectedSampleRate = sampleRateHz
        if (expectedSampleRate != null && expectedSampleRate != chunk.sampleRateHz) return false
        val expectedChannels = channels
        if (expectedChannels != null && expectedChannels != chunk.channels) return false
        // An odd byte count would split a 16-bit sample.
        if (chunk.pcm16Le.size % 2 != 0) return false

        // trySend never suspends; when the channel is full the chunk is refused and no state
        // advances.
        val accepted = channel.trySend(chunk.pcm16Le).isSuccess
        if (accepted) {
            nextSequence += 1L
            sampleRateHz = chunk.sampleRateHz
            channels = chunk.channels
        }
        return accepted
    }

    public fun finish() {
        if (closed) return
        closed = true
        // Closing lets collectors drain the buffered bytes before the flow completes, whereas
        // cancel discards them.
        channel.close()
    }

    public fun cancel(cause: Throwable? = null) {
        if (closed) return
        closed = true
        channel.cancel(cause?.let { CancellationException(it.message, it) })
    }

    public companion object {
        public const val DEFAULT_CAPACITY: Int = 8
    }
}
