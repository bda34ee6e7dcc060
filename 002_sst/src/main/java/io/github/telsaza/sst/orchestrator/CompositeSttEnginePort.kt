/*
 * Wraps a block's outcome in Result while letting coroutine cancellation propagate.
 */
package io.github.telsaza.sst.orchestrator

import java.util.concurrent.CancellationException

suspend inline fun <T> suspendRunCatching(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Result.failure(error)
    }
