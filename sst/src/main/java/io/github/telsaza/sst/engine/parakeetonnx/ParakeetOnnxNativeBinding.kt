/*
 * Wraps a native engine behind opaque Long handles. createContext returns the context handle that
 * every other call takes, and destroyContext releases it. The online stream calls also take a
 * stream handle from createOnlineStream. Their default bodies return UnsupportedOperationException
 * failures, so a binding without streaming only implements the batch path. Every call reports
 * errors as a Result rather than throwing.
 */
package io.github.telsaza.sst.engine.parakeetonnx

internal interface ParakeetOnnxNativeBinding {
    fun createContext(
        encoderPath: String,
        decoderPath: String,
        joinerPath: String,
        tokensPath: String,
        runtimeOptionsJson: String? = null,
    ): Result<Long>

    fun destroyContext(handle: Long): Result<Unit>
    fun runSmokeTest(handle: Long): Result<Unit>
    fun transcribeFile(
        handle: Long,
        audioPath: String,
        languageHint: String?,
        optionsJson: String?,
    ): Result<String>

    /**
     * The default returns a failure, so callers must check the Result before they use the stream
     * handle in the later online calls.
     */
    fun createOnlineStream(handle: Long): Result<Long> =
        Result.failure(UnsupportedOperationException("Online streams are not supported by this native binding"))

    fun setOnlineLanguage(
        handle: Long,
        streamHandle: Long,
        language: String,
    ): Result<Unit> =
        Result.failure(UnsupportedOperationException("Language conditioning is not supported by this native binding"))

    fun acceptOnlinePcm16(
        handle: Long,
        streamHandle: Long,
        samples: ShortArray,
        sampleRateHz: Int,
    ): Result<String?> =
        Result.failure(UnsupportedOperationException("Online streams are not supported by this native binding"))

    fun onlineText(
        handle: Long,
        streamHandle: Long,
    ): Result<String?> =
        Result.failure(UnsupportedOperationException("Online streams are not supported by this native binding"))

    fun finishOnlineStream(
        handle: Long,
        streamHandle: Long,
    ): Result<String?> =
        Result.failure(UnsupportedOperationException("Online streams are not supported by this native binding"))

    /**
     * Unlike the other online defaults, this one succeeds, so a cleanup path that always destroys
     * its stream does not report an error on a binding without streams.
     */
    fun destroyOnlineStream(
        handle: Long,
        streamHandle: Long,
    ): Result<Unit> = Result.success(Unit)

    fun shutdown(): Result<Unit>
}
