/*
 * Like runCatching, except that coroutine cancellation keeps propagating instead of becoming a
 * failure.
 */
package io.github.telsaza.sst.engine.whispercpp

import java.util.concurrent.CancellationException

/**
 * `runCatching` that rethrows [CancellationException] so callers do not swallow
 * coroutine cancellation.
 */
internal inline fun <T> suspendRunCatching(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        Result.failure(cause)
    }
}
