/*
 * Validates a whole context, returning the collected per-stage results as a list.
 */
package io.github.telsaza.sst.admission

interface SttValidationPipeline {
    suspend fun validate(context: SttValidationContext): List<SttValidationResult>
}
