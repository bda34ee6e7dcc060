/*
 * Supplies the JVM native loader and the JNI binding. The loader first tries the library by name,
 * then each fallback absolute path in order, and stops at the first one that loads. If all of them
 * fail, it throws with the attempted paths and java.library.path, keeping the first error as the
 * cause. ensureLoaded has to succeed before the binding's external methods can resolve.
 */
package io.github.telsaza.sst.engine.whispercpp

/**
 * JVM-specific factory for creating Whisper platform implementations.
 *
 * Provides platform-appropriate loader and binding instances for Desktop/Server environments.
 */
public object WhisperJvmPlatformFactory {
    /**
     * Creates a native library loader for JVM environment.
     *
     * Tries `System.loadLibrary("whisper_jni")` first, then the desktop fallback absolute paths.
     *
     * @return Loader that throws with the attempted paths if no library could be loaded.
     */
    public fun createNativeLoader(): WhisperNativeLoader {
        return object : WhisperNativeLoader {
            override fun ensureLoaded() {
                // The elvis return exits as soon as loadLibrary succeeds, so fallbacks are tried
                // only after it fails.
                val primaryError =
                    runCatching {
                        System.loadLibrary("whisper_jni")
                    }.exceptionOrNull() ?: return

                val fallbackCandidates = desktopNativeCandidates()
                val loadedFromFallback =
                    fallbackCandidates.firstNotNullOfOrNull { candidate ->
                        runCatching {
                            System.load(candidate)
                            candidate
                        }.getOrNull()
                    }
                if (loadedFromFallback != null) return

                val message =
                    buildString {
                        appendLine("Failed to load whisper native library on JVM.")
                        appendLine("Attempted System.loadLibrary(\"whisper_jni\") and fallback absolute paths:")
                        fallbackCandidates.forEach { candidate ->
                            appendLine("- $candidate")
                        }
                        appendLine("java.library.path=${System.getProperty("java.library.path")}")
                    }
                // Only the loadLibrary error is kept as the cause. With two fallback candidates,
                // for example, the message lists two "- path" lines.
                throw IllegalStateException(message, primaryError)
            }
        }
    }

    /**
     * Creates a native binding for JVM environment using JNI.
     *
     * @return Native binding that delegates to native JNI methods.
     */
    public fun createNativeBinding(): WhisperNativeBinding {
        // Each call returns a new instance, and the binding holds no fields of its own.
        return JniWhisperNativeBinding()
    }
}
