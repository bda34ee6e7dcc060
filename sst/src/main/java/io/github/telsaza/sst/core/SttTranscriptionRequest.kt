/*
 * Bundles what one transcription needs, which is engine, model, version and audio, plus optional
 * tuning. Only those first four fields have no default.
 */
package io.github.telsaza.sst.core

/**
 * As a data class, copy() lets a caller change one option and keep the rest.
 */
data class SttTranscriptionRequest(
    val engineId: String,
    val modelId: String,
    val version: String,
    val audioSource: SttAudioSource,
    val languageHint: String? = null,
    // Granularity of timestamps in the result; NONE = no timestamps.
    val timestampMode: SttTimestampMode = SttTimestampMode.NONE,
    // Words to bias recognition toward. Empty list = disabled.
    // hotwordsScore sets the strength of that bias.
    val hotwords: List<String> = emptyList(),
    val hotwordsScore: Float = 1.5f,
    // Override for the inference thread count. `null` = engine picks.
    val threads: Int? = null,
    // Beam size for recognizers that use beam search.
    // `null` = engine default.
    val beamSize: Int? = null,
)
