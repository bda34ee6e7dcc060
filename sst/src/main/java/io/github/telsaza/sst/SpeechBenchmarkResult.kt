/*
 * Records one backend benchmark measurement and rejects inconsistent values at construction. It
 * rejects negative latency, memory or timestamp, and a negative or non-finite realtime factor.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

data class SpeechBenchmarkResult(
    val backend: SttInferenceBackend,
    val latencyMs: Long,
    val realtimeFactor: Double,
    val peakMemoryBytes: Long? = null,
    val stable: Boolean = true,
    val approved: Boolean = false,
    val failureReason: String? = null,
    val measuredAtEpochMs: Long = 0,
) {
    init {
        require(latencyMs >= 0) { "latencyMs must not be negative" }
        require(realtimeFactor >= 0.0 && realtimeFactor.isFinite()) {
            "realtimeFactor must be finite and not negative"
        }
        // A null peak memory value is accepted; only a present value must be zero or more.
        require(peakMemoryBytes == null || peakMemoryBytes >= 0) {
            "peakMemoryBytes must not be negative"
        }
        require(measuredAtEpochMs >= 0) { "measuredAtEpochMs must not be negative" }
        // An unstable run can't be approved: approved true with stable false throws, while stable
        // false with approved false passes.
        require(!approved || stable) { "An unstable benchmark cannot be approved" }
    }
}
