/*
 * Validation result: the ok flag plus every failure message found.
 */
package io.github.telsaza.sst.engine.parakeetonnx

data class ParakeetDescriptorValidation(
    val ok: Boolean,
    val reasons: List<String>
)
