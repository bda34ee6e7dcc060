/*
 * Receives transcription results one at a time through a suspending emit.
 */
package io.github.telsaza.sst.core

interface SttOutputSink {
    suspend fun emit(result: SttTranscriptionResult)
}
