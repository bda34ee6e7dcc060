/*
 * Holds one backend's benchmark measurements along with its stability, approval and failure
 * status.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend

/**
 * By default a result is stable but not approved, has no failure reason, a measurement time of
 * zero and schema version 1.
 */
data class SttBenchmarkResult(
    val backend: SttInferenceBackend,
    val latencyMs: Long,
    val realtimeFactor: Double,
    val peakMemoryBytes: Long? = null,
    val stable: Boolean = true,
    val approved: Boolean = false,
    val failureReason: String? = null,
    val measuredAtEpochMs: Long = 0,
    val appSchemaVersion: Int = 1
)
