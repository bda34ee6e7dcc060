/*
 * Validates per-request transcription settings when an instance is built, so bad values throw
 * IllegalArgumentException and no invalid instance can exist.
 */
package io.github.telsaza.sst.core

/** Per-request transcription controls. */
data class SttTranscribeOptions(
    val languageHint: String? = null,
    val timestampMode: SttTimestampMode = SttTimestampMode.NONE,
    val hotwords: List<String> = emptyList(),
    val hotwordsScore: Float = 1.5f,
    val threads: Int? = null,
    val beamSize: Int? = null
) {
    init {
        require(languageHint == null || languageHint.isNotBlank()) {
            "languageHint must be null or non-blank"
        }
        // An empty hotwords list passes, because all is true on an empty list.
        require(hotwords.all { it.isNotBlank() }) {
            "hotwords must not contain blank values"
        }
        // isFinite is needed because positive infinity would otherwise pass the greater-than-zero
        // test.
        require(hotwordsScore.isFinite() && hotwordsScore > 0f) {
            "hotwordsScore must be finite and greater than zero"
        }
        // A null threads or beamSize value skips the check, while a set value must be at least 1.
        require(threads == null || threads > 0) {
            "threads must be greater than zero"
        }
        require(beamSize == null || beamSize > 0) {
            "beamSize must be greater than zero"
        }
    }
}
