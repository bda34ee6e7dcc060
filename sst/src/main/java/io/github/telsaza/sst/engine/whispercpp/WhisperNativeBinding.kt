/*
 * Native calls addressed by a Long context handle. createContext yields the handle used by the
 * smoke test, transcription, runtime info and destroyContext, while shutdown takes no handle.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttTranscriptionResult

interface WhisperNativeBinding {
    fun createContext(modelPath: String, runtimeOptionsJson: String? = null): Result<Long>
    fun runSmokeTest(handle: Long): Result<Unit>
    fun transcribeFile(
        handle: Long,
        audioPath: String,
        languageHint: String?,
        optionsJson: String?
    ): Result<SttTranscriptionResult>
    fun runtimeInfo(handle: Long): Result<WhisperRuntimeInfo> = Result.success(WhisperRuntimeInfo())
    fun destroyContext(handle: Long): Result<Unit>
    fun shutdown(): Result<Unit>
}
