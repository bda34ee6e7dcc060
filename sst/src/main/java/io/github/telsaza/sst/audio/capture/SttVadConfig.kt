package io.github.telsaza.sst.audio.capture

/**
 * Thresholds for silence-based capture. [silenceThreshold] is on a normalized 0..1
 * amplitude scale.
 */
public data class SttVadConfig(
    val silenceThreshold: Float = 0.06f,
    /** Continuous silence that ends the utterance. */
    val silenceTimeoutMs: Long = 1500,
    /** Never stop before this much audio even if leading silence. */
    val minRecordingMs: Long = 800,
)
