/*
 * Creates SpeechEngine instances under an id, and displayName falls back to that id.
 */
package io.github.telsaza.sst

/**
 * Creates a speech engine runtime.
 */
public interface SpeechEngineFactory {
    val id: String
    val displayName: String
        get() = id

    fun create(): SpeechEngine
}
