/*
 * Receives capture chunks; returning false tells the producer the chunk was refused.
 */
package io.github.telsaza.sst.audio.capture

public fun interface SttPcmChunkSink {
    public fun offer(chunk: SttPcmChunk): Boolean
}
