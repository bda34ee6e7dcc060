/*
 * Contract for loading the whisper.cpp native backend before use.
 */
package io.github.telsaza.sst.engine.whispercpp

/**
 * Loads the whisper.cpp native backend.
 */
public interface WhisperNativeLoader {
    public fun ensureLoaded()
}
