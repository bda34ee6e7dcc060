/*
 * Runs every validator in list order against the same context and returns one result per
 * validator; a failing result does not stop the later validators.
 */
package io.github.telsaza.sst.admission

/**
 * Small orchestration wrapper for composing [SttValidator] implementations.
 */
class DefaultSttValidationPipeline(
    private val validators: List<SttValidator>
) : SttValidationPipeline {

    override suspend fun validate(context: SttValidationContext): List<SttValidationResult> {
        return validators.map { it.validate(context) }
    }
}
