/*
 * Incoming audio is gathered in a staging buffer, which append cuts into chunkBytes-sized chunks.
 * The chunks go to a FIFO backlog, and the backlog is offered to the sink in order, chunk by
 * chunk, until the sink refuses one. Staging, backlog and the sequence counter are shared by
 * append, finish and giveUp. Once failure is set it stays set, and every later call returns early.
 */
package io.github.telsaza.sst.audio.capture

/**
 * Splits captured PCM into fixed-size chunks and offers them to [sink] without blocking.
 * Chunks the sink does not accept yet wait in a backlog. Once the backlog plus the staged
 * audio exceeds [maxBacklogBytes], forwarding fails and all pending audio is dropped.
 */
internal class SttLivePcmForwarder(
    private val sink: SttPcmChunkSink,
    private val sampleRateHz: Int,
    private val channels: Int,
    private val chunkBytes: Int,
    private val maxBacklogBytes: Int,
    private val nowEpochMs: () -> Long,
) {
    /**
     * Only bytes [0, stagedBytes) are valid. The buffer starts at twice chunkBytes and only grows.
     */
    private var staging = ByteArray(chunkBytes * 2)
    private var stagedBytes = 0

    private val backlog = ArrayDeque<ByteArray>()
    /**
     * The sum of the chunk sizes in backlog, kept in step by enqueue and drain.
     */
    private var backlogBytes = 0

    init {
        require(chunkBytes > 0) { "chunkBytes must be positive" }
        require(maxBacklogBytes >= chunkBytes) { "maxBacklogBytes must hold at least one chunk" }
    }

    /**
     * This advances only on acceptance, so delivered chunks get consecutive numbers and a refused
     * chunk is retried under the same number.
     */
    private var nextSequence = 0L

    /**
     * Set when the backlog overflowed or forwarding was given up. Once set, further audio
     * is ignored.
     */
    var failure: String? = null
        private set

    var deliveredBytes = 0L
        private set

    fun append(buffer: ByteArray, offset: Int, length: Int) {
        if (failure != null || length <= 0) {
            return
        }
        // For example, with chunkBytes 3200, 3000 staged and 4000 appended, 7000 bytes are needed,
        // so the 6400-byte buffer grows to max(7000, 12800).
        ensureStagingCapacity(stagedBytes + length)
        buffer.copyInto(staging, destinationOffset = stagedBytes, startIndex = offset, endIndex = offset + length)
        stagedBytes += length

        while (stagedBytes >= chunkBytes) {
            // Each chunk gets its own array because the staging bytes are overwritten by the shift
            // below. Continuing the example, 7000 staged yields two chunks and leaves 600 bytes.
            enqueue(staging.copyOfRange(0, chunkBytes))
            // Shift the remainder to the front of the staging buffer.
            staging.copyInto(staging, destinationOffset = 0, startIndex = chunkBytes, endIndex = stagedBytes)
            stagedBytes -= chunkBytes
        }

        // Draining before the limit check means that chunks the sink accepts now do not count
        // against maxBacklogBytes.
        drain()
        enforceBacklogLimit()
    }

    /**
     * Commits the staged tail, offers everything pending once more, and reports whether
     * all of it was accepted. Never blocks.
     */
    fun finish(): Boolean {
        if (failure != null) {
            return false
        }
        if (stagedBytes > 0) {
            // The tail chunk may be shorter than chunkBytes.
            enqueue(staging.copyOfRange(0, stagedBytes))
            stagedBytes = 0
        }
        drain()
        return backlog.isEmpty()
    }

    /**
     * Stops forwarding and drops whatever the sink has not accepted yet.
     */
    fun giveUp() {
        if (failure != null) {
            return
        }
        // The size is rounded up to whole kB, so 1001 bytes reports 2 kB. Only backlog bytes
        // count, and staged bytes are left in place.
        failure = "Live speech decoder did not accept the last ${(backlogBytes + 999) / 1000} kB of audio"
        backlog.clear()
        backlogBytes = 0
    }

    private fun enqueue(chunk: ByteArray) {
        backlog.addLast(chunk)
        backlogBytes += chunk.size
    }

    private fun drain() {
        while (backlog.isNotEmpty()) {
            // The head is only peeked here and is removed after acceptance, so a refused chunk
            // stays at the front for the next drain.
            val head = backlog.first()
            val accepted = sink.offer(
                SttPcmChunk(
                    nextSequence,
                    sampleRateHz,
                    channels,
                    head,
                    nowEpochMs(),
                ),
            )
            if (!accepted) {
                return
            }
            backlog.removeFirst()
            backlogBytes -= head.size
            deliveredBytes += head.size
            nextSequence += 1
        }
    }

    private fun enforceBacklogLimit() {
        if (backlogBytes + stagedBytes <= maxBacklogBytes) {
            return
        }
        // This assumes 2 bytes per sample, so 16000 Hz mono gives 32000 bytes/s. The coercion
        // avoids division by zero, and seconds is floored and excludes staged bytes.
        val bytesPerSecond = (sampleRateHz * channels * 2).coerceAtLeast(1)
        val seconds = backlogBytes / bytesPerSecond
        failure = "Live speech decoder fell $seconds s behind the microphone"
        // Nothing more will be forwarded, so all pending audio is dropped.
        backlog.clear()
        backlogBytes = 0
        stagedBytes = 0
    }

    private fun ensureStagingCapacity(required: Int) {
        if (required <= staging.size) {
            return
        }
        // Doubling keeps reallocations rare when the appends are small.
        staging = staging.copyOf(maxOf(required, staging.size * 2))
    }
}
