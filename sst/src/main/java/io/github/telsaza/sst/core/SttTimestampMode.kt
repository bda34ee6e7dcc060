package io.github.telsaza.sst.core

/** Requested timestamp detail for transcription output. */
enum class SttTimestampMode {
    /** No timestamps are requested. */
    NONE,
    /** Segment-level timestamps are requested. */
    SEGMENT,
    /** Word-level timestamps are requested. */
    WORD
}
