/*
 * Wraps a block's outcome in a Result while still letting cancellation propagate as a thrown
 * exception.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import java.util.concurrent.CancellationException

/** Like runCatching, but rethrows cancellation instead of capturing it in the result. */
internal inline fun <T> suspendRunCatching(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (error: Throwable) {
    Result.failure(error)
}
