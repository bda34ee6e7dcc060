/*
 * Makes every load, smoke test and transcription fail with an IllegalStateException carrying the
 * configurable reason. Unloading, through the inherited default, and closing both succeed
 * silently.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttTranscriptionRequest
import io.github.telsaza.sst.core.SttTranscriptionResult

class WhisperCppUnavailableBridge(
    private val reason: String = "Whisper runtime bridge is not installed for this platform"
) : WhisperCppRuntimeBridge {
    override suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override suspend fun runSmokeTest(descriptor: SttModelDescriptor): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override suspend fun transcribe(request: SttTranscriptionRequest): Result<SttTranscriptionResult> =
        Result.failure(IllegalStateException(reason))

    /**
     * Nothing is held, so there is nothing to release.
     */
    override fun close() = Unit
}
