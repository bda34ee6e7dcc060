/*
 * Holds the outcome of checking a model descriptor, with reasons.
 */
package io.github.telsaza.sst.engine.whispercpp

data class WhisperDescriptorValidation(
    val ok: Boolean,
    val reasons: List<String>
)
