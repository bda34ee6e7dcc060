/*
 * Possible outcomes a stage can report in a validation result.
 */
package io.github.telsaza.sst.admission

enum class SttValidationStatus {
    PASS,
    FAIL,
    SKIP
}
