/*
 * Checks a descriptor's contract fields and collects every failure instead of stopping at the
 * first. It returns one CONTRACT-stage result, which is PASS only when no issue was found and
 * otherwise FAIL carrying all the issues.
 */
package io.github.telsaza.sst.admission

class BasicSttDescriptorValidator : SttValidator {
    override suspend fun validate(context: SttValidationContext): SttValidationResult {
        val descriptor = context.descriptor
        val issues = buildList {
            if (descriptor.engineId.isBlank()) add(issue("ENGINE_ID_EMPTY", "engineId is blank"))
            if (descriptor.modelId.isBlank()) add(issue("MODEL_ID_EMPTY", "modelId is blank"))
            if (descriptor.version.isBlank()) add(issue("VERSION_EMPTY", "version is blank"))
            if (descriptor.artifacts.isEmpty()) add(issue("ARTIFACTS_EMPTY", "descriptor has no artifacts"))
            // The isNotEmpty guard means an empty artifact list reports only ARTIFACTS_EMPTY, not
            // this issue as well.
            if (descriptor.artifacts.isNotEmpty() && descriptor.artifacts.none { it.required }) {
                add(issue("REQUIRED_ARTIFACT_MISSING", "at least one required artifact is expected"))
            }
        }
        return if (issues.isEmpty()) {
            SttValidationResult(stage = SttValidationStage.CONTRACT, status = SttValidationStatus.PASS)
        } else {
            SttValidationResult(stage = SttValidationStage.CONTRACT, status = SttValidationStatus.FAIL, issues = issues)
        }
    }

    /**
     * Every issue is tagged with the CONTRACT stage, so it matches the stage of the result built
     * in validate.
     */
    private fun issue(code: String, message: String): SttValidationIssue {
        return SttValidationIssue(
            code = code,
            message = message,
            stage = SttValidationStage.CONTRACT
        )
    }
}
