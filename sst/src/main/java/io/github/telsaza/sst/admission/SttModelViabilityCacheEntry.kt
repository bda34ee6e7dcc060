/*
 * Stores an eligibility result with its update time in epoch milliseconds and a schema version
 * that defaults to 2.
 */
package io.github.telsaza.sst.admission

data class SttModelViabilityCacheEntry(
    val result: SttModelEligibilityResult,
    val updatedAtEpochMs: Long,
    val appSchemaVersion: Int = 2
)
