/*
 * Wraps a context id and its model paths; close runs destroy at most once, after which assertOpen
 * throws.
 */
package io.github.telsaza.sst.engine.parakeetonnx

internal class ParakeetOnnxContextHandle(
    val id: Long,
    val encoderPath: String? = null,
    val decoderPath: String? = null,
    val joinerPath: String? = null,
    val tokensPath: String? = null,
    private val destroy: (Long) -> Result<Unit>
) : AutoCloseable {
    private var closed: Boolean = false

    fun assertOpen() {
        check(!closed) { "Parakeet context handle already closed: $id" }
    }

    override fun close() {
        if (closed) return
        // The flag is set before destroy runs, so a repeated close returns early even if destroy
        // threw.
        closed = true
        destroy(id)
    }
}
