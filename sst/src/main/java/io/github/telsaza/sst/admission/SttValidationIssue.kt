/*
 * One problem a validation stage found, with a code and message.
 */
package io.github.telsaza.sst.admission

data class SttValidationIssue(
    val code: String,
    val message: String,
    val stage: SttValidationStage
)
