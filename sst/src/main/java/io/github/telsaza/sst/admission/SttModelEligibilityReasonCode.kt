/*
 * Codes for model ineligibility covering memory, storage, ABI, activation and unknown device
 * profiles.
 */
package io.github.telsaza.sst.admission

enum class SttModelEligibilityReasonCode {
    INSUFFICIENT_RAM,
    INSUFFICIENT_STORAGE,
    ABI_UNSUPPORTED,
    LOW_RAM_DEVICE_RISK,
    MODEL_ACTIVATION_FAILED,
    UNKNOWN_DEVICE_PROFILE,
}
