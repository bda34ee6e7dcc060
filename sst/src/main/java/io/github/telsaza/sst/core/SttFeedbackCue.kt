/*
 * Cues for recording start and transcribing, and for the outcomes done, no result, error or
 * cancelled.
 */
package io.github.telsaza.sst.core

enum class SttFeedbackCue {
    RecordingStarted,
    Transcribing,
    Done,
    NoResult,
    Error,
    Cancelled,
}
