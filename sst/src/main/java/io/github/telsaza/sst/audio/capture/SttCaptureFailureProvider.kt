/*
 * Capture backends implement this so callers can poll one nullable failure message.
 */
package io.github.telsaza.sst.audio.capture

/**
 * Read-only contract for a capture backend to report that it cannot record: [captureFailure]
 * holds the failure message, or null when there is none.
 */
public interface SttCaptureFailureProvider {
    public val captureFailure: String?
}
