/*
 * Outcome of one stage; issues stay empty unless something was found.
 */
package io.github.telsaza.sst.admission

data class SttValidationResult(
    val stage: SttValidationStage,
    val status: SttValidationStatus,
    val issues: List<SttValidationIssue> = emptyList()
)
