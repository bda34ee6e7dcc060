/*
 * Hands the failed session and its cause to releaseFailedLiveSession for cleanup.
 */
package io.github.telsaza.sst.orchestrator

private suspend fun DefaultSttOrchestrator.releaseFailedSession(
    session: DefaultSttOrchestrator.LiveStreamingSession,
    cause: Throwable,
) {
    releaseFailedLiveSession(session, cause)
}
