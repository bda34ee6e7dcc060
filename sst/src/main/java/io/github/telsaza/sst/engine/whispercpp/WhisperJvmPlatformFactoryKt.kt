/*
 * Offers one top-level function, named for Java callers through JvmName, that builds a new bridge
 * from the factory's loader and binding on every call.
 */
@file:JvmName("WhisperJvmPlatformFactoryKt")

package io.github.telsaza.sst.engine.whispercpp

/**
 * Creates a WhisperCppRuntimeBridge for JVM platforms.
 *
 * Uses the native loader and the JNI-based native binding from WhisperJvmPlatformFactory.
 */
public fun createWhisperJvmBridge(): WhisperCppRuntimeBridge {
    return WhisperJvmRuntimeBridge(
        WhisperJvmPlatformFactory.createNativeLoader(),
        WhisperJvmPlatformFactory.createNativeBinding()
    )
}
