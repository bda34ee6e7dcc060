package io.github.telsaza.sst.core

import kotlinx.coroutines.flow.Flow

/** Handle for a single in-flight inference request. */
interface SttSession {
    /** Streaming event flow for this request. */
    val events: Flow<SttTranscriptionEvent>

    /** Awaits the final result or error for this request. */
    suspend fun awaitResult(): Result<SttTranscriptionResult>

    /** Requests cancellation for this request. */
    suspend fun cancel()
}
