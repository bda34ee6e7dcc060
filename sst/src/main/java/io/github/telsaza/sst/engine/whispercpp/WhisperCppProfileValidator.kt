/*
 * Turns the descriptor rules into a PROFILE-stage validation result. A descriptor for another
 * engine gets SKIP rather than FAIL, and a matching descriptor gets PASS or FAIL.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.admission.SttValidationContext
import io.github.telsaza.sst.admission.SttValidationIssue
import io.github.telsaza.sst.admission.SttValidationResult
import io.github.telsaza.sst.admission.SttValidationStage
import io.github.telsaza.sst.admission.SttValidationStatus
import io.github.telsaza.sst.admission.SttValidator

@Deprecated(message = "Unused; scheduled for removal in the next major version.")
class WhisperCppProfileValidator : SttValidator {
    override suspend fun validate(context: SttValidationContext): SttValidationResult {
        // The comparison ignores case, as the rules do, so "WhisperCpp" is validated, not skipped.
        if (!context.descriptor.engineId.equals(WhisperCppDescriptorRules.ENGINE_ID, ignoreCase = true)) {
            return SttValidationResult(
                stage = SttValidationStage.PROFILE,
                status = SttValidationStatus.SKIP
            )
        }
        val validation = WhisperCppDescriptorRules.validate(context.descriptor)
        return if (validation.ok) {
            SttValidationResult(
                stage = SttValidationStage.PROFILE,
                status = SttValidationStatus.PASS
            )
        } else {
            // Each reason becomes its own issue under the shared code WHISPER_PROFILE_INVALID. For
            // example, a missing 16000Hz rate plus a wrong backend yields two issues that differ
            // only by message.
            SttValidationResult(
                stage = SttValidationStage.PROFILE,
                status = SttValidationStatus.FAIL,
                issues = validation.reasons.map {
                    SttValidationIssue(
                        code = "WHISPER_PROFILE_INVALID",
                        message = it,
                        stage = SttValidationStage.PROFILE
                    )
                }
            )
        }
    }
}
