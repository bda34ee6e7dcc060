/*
 * Implements ParakeetOnnxNativeBinding so that every operation returns a failed Result wrapping an
 * IllegalStateException built from the reason given at construction. Nothing is thrown to the
 * caller, and no handle, path or option argument is ever read.
 */
package io.github.telsaza.sst.engine.parakeetonnx

@Deprecated("Unused; scheduled for removal in the next major version.")
class UnavailableParakeetOnnxNativeBinding(
    private val reason: String
) : ParakeetOnnxNativeBinding {
    /**
     * Because this always fails, callers never obtain a handle to pass to the other methods.
     */
    override fun createContext(
        encoderPath: String,
        decoderPath: String,
        joinerPath: String,
        tokensPath: String,
        runtimeOptionsJson: String?
    ): Result<Long> = Result.failure(IllegalStateException(reason))

    override fun destroyContext(handle: Long): Result<Unit> = Result.failure(IllegalStateException(reason))

    override fun runSmokeTest(handle: Long): Result<Unit> =
        Result.failure(IllegalStateException(reason))

    override fun transcribeFile(
        handle: Long,
        audioPath: String,
        languageHint: String?,
        optionsJson: String?
    ): Result<String> =
        Result.failure(IllegalStateException(reason))

    /**
     * shutdown fails too, so callers cannot treat it as a no-op success.
     */
    override fun shutdown(): Result<Unit> = Result.failure(IllegalStateException(reason))
}
