/*
 * Extension on DefaultSttOrchestrator that waits 700 ms and then tries one catalog refresh.
 */
package io.github.telsaza.sst.orchestrator

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Refreshes the catalog after a short delay. Best-effort: a refresh failure is
 * ignored, while cancellation is still propagated.
 */
internal suspend fun DefaultSttOrchestrator.refreshCatalogAfterDelay() {
    delay(700.milliseconds)
    try {
        refreshCatalog()
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps the coroutine cancellable, since otherwise the Throwable catch below
        // would swallow cancellation too.
        throw cancelled
    } catch (error: Throwable) {
        // Refresh failures are ignored.
    }
}
