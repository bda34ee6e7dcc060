/*
 * Implements WhisperNativeBinding with no native calls: every operation returns a failed Result
 * wrapping an IllegalStateException with the same reason.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttTranscriptionResult

@Deprecated(
    message = "Unused; scheduled for removal in the next major version.",
    level = DeprecationLevel.WARNING,
)
/**
 * The reason is the only state and becomes every failure's message.
 */
class UnavailableWhisperNativeBinding(
    private val reason: String,
) : WhisperNativeBinding {
    /**
     * Since no handle is ever created, later methods ignore their handle arguments.
     */
    override fun createContext(modelPath: String, runtimeOptionsJson: String?): Result<Long> =
        Result.failure(IllegalStateException(reason))

    override fun destroyContext(handle: Long): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override fun runSmokeTest(handle: Long): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override fun transcribeFile(
        handle: Long,
        audioPath: String,
        languageHint: String?,
        optionsJson: String?,
    ): Result<SttTranscriptionResult> = Result.failure(IllegalStateException(reason))

    override fun shutdown(): Result<Unit> =
        Result.failure(IllegalStateException(reason))
}
