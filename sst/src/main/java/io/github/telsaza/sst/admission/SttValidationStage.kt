/*
 * Names the validation stages that results and issues are tagged with.
 */
package io.github.telsaza.sst.admission

enum class SttValidationStage {
    CONTRACT,
    PROFILE,
    PLATFORM,
    RESILIENCE
}
