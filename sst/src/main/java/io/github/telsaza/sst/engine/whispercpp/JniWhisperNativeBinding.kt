/*
 * Wraps the whisper JNI entry points so that each one returns a Result. A handle from
 * createContext is passed to the smoke test, runtime info, transcription and destroyContext calls.
 * String replies from native code are decoded by the payload codecs. Native exceptions and
 * decoding errors both end up in Result.failure.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttTranscriptionResult

internal class JniWhisperNativeBinding : WhisperNativeBinding {
    override fun createContext(modelPath: String, runtimeOptionsJson: String?): Result<Long> {
        return runCatching {
            val handle = nativeCreateContext(modelPath, runtimeOptionsJson)
            // A zero handle means creation failed. The error text is looked up with handle 0
            // because no context exists yet, and a fixed message is used if native code returns
            // null.
            if (handle != 0L) {
                handle
            } else {
                throw IllegalArgumentException(
                    nativeLastError(0L) ?: "nativeCreateContext returned 0"
                )
            }
        }
    }

    override fun destroyContext(handle: Long): Result<Unit> {
        return runCatching {
            nativeDestroyContext(handle)
        }
    }

    override fun runSmokeTest(handle: Long): Result<Unit> {
        return runCatching {
            // A false return becomes an IllegalStateException carrying this handle's last native
            // error. A true return gives Result.success(Unit).
            if (!nativeRunSmokeTest(handle)) {
                throw IllegalStateException(nativeLastError(handle) ?: "Smoke test failed")
            }
        }
    }

    override fun runtimeInfo(handle: Long): Result<WhisperRuntimeInfo> {
        return runCatching {
            // A malformed info string fails inside the same runCatching, so it is reported exactly
            // like a native exception.
            WhisperRuntimeInfoPayloadCodec.decode(nativeRuntimeInfo(handle))
        }
    }

    override fun transcribeFile(
        handle: Long,
        audioPath: String,
        languageHint: String?,
        optionsJson: String?
    ): Result<SttTranscriptionResult> {
        return runCatching {
            // Exceptions from native transcription and from decoding its string reply are both
            // captured, never thrown to the caller.
            WhisperNativePayloadCodec.decode(
                nativeTranscribeFile(handle, audioPath, languageHint, optionsJson)
            )
        }
    }

    override fun shutdown(): Result<Unit> {
        return runCatching {
            nativeShutdown()
        }
    }

    private external fun nativeCreateContext(modelPath: String, runtimeOptionsJson: String?): Long

    private external fun nativeDestroyContext(handle: Long)

    private external fun nativeRunSmokeTest(handle: Long): Boolean

    private external fun nativeRuntimeInfo(handle: Long): String

    private external fun nativeTranscribeFile(
        handle: Long,
        audioPath: String,
        languageHint: String?,
        optionsJson: String?
    ): String

    private external fun nativeLastError(handle: Long): String?

    private external fun nativeShutdown()
}
