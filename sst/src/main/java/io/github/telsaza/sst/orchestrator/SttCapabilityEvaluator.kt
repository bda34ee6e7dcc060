/*
 * Exposes the admission evaluator under the orchestrator package, passing each device profile and
 * model requirement pair on unchanged.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelRequirementProfile

object SttCapabilityEvaluator {
    /**
     * Returns exactly the admission evaluator's result; no checks of its own are added here.
     */
    fun evaluate(
        capability: SttDeviceCapabilityProfile,
        requirement: SttModelRequirementProfile,
    ): SttModelEligibilityResult =
        io.github.telsaza.sst.admission.SttCapabilityEvaluator.evaluate(capability, requirement)
}
