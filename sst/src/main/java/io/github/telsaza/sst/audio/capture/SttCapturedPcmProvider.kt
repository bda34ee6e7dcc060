/*
 * Lets a capture backend hand over recorded PCM, or null when there is none.
 */
package io.github.telsaza.sst.audio.capture

public interface SttCapturedPcmProvider {
    public fun takeCapturedPcm(): SttCapturedPcm?
}
