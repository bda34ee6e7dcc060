package io.github.telsaza.sst.core

/**
 * Timestamped speech segment.
 *
 * @param text Segment text.
 * @param startMs Optional start time in milliseconds.
 * @param endMs Optional end time in milliseconds.
 * @param confidence Optional confidence value.
 */
data class SttTranscriptionSegment(
    val text: String,
    val startMs: Long?,
    val endMs: Long?,
    val confidence: Double? = null,
)
