/*
 * Wraps a recorded audio path; a blank path throws IllegalArgumentException, but the path is not
 * checked to be absolute.
 */
package io.github.telsaza.sst

/** Recorded audio file referenced by its absolute path. */
data class SpeechRecordingArtifact(
    val absolutePath: String,
) {
    init {
        require(absolutePath.isNotBlank()) { "Speech recording path must not be blank" }
    }
}
