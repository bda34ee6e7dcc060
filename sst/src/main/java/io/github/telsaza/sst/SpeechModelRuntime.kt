/*
 * Snapshot of a model runtime's phase, progress and status text, checked when it is constructed.
 */
package io.github.telsaza.sst

/** Immutable observation of one model runtime. */
public data class SpeechModelRuntime(
    val state: SpeechModelRuntimeState = SpeechModelRuntimeState.NOT_DOWNLOADED,
    val progressFraction: Float? = null,
    val status: String? = null,
) {
    /**
     * Null progress skips the check, and any value outside 0..1 throws IllegalArgumentException.
     */
    init {
        if (progressFraction != null) {
            require(progressFraction in 0f..1f) { "progressFraction must be between zero and one" }
        }
    }

    public val isInstalled: Boolean
        get() = state == SpeechModelRuntimeState.READY
}
