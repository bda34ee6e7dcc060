/*
 * Ties a native context id to a destroy callback run by the first close; afterwards assertOpen
 * throws.
 */
package io.github.telsaza.sst.engine.whispercpp

/**
 * Opaque handle for native context lifetime.
 *
 * This class does not call native methods directly.
 */
class WhisperContextHandle(
    val id: Long,
    val modelPath: String? = null,
    val runtimeOptions: WhisperRuntimeOptions = WhisperRuntimeOptions.Cpu,
    private val destroy: (Long) -> Result<Unit>,
) : AutoCloseable {
    private var closed = false

    fun assertOpen() {
        if (closed) {
            throw IllegalStateException("Whisper context handle already closed: $id")
        }
    }

    override fun close() {
        if (!closed) {
            // Set before destroy runs, so repeat closes skip it even if release fails.
            closed = true
            destroy(id)
        }
    }
}
