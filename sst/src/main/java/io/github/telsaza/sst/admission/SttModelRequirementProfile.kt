/*
 * Bundles a model's expected download size, complexity, required ABIs, runtime multiplier and
 * device RAM and storage thresholds into one immutable value.
 */
package io.github.telsaza.sst.admission

/**
 * Download size and total-RAM limits default to null, while the free-RAM and free-storage minimums
 * always carry a value.
 */
data class SttModelRequirementProfile(
    val expectedDownloadBytes: Long? = null,
    val complexity: SttModelComplexity = SttModelComplexity.UNKNOWN,
    val requiredAbis: Set<String> = emptySet(),
    val estimatedRuntimeMultiplier: Double = 1.8,
    // 180 MiB
    val minFreeRamBytes: Long = 188_743_680L,
    // 64 MiB
    val minFreeStorageBytes: Long = 67_108_864L,
    val minTotalRamBytes: Long? = null,
    val recommendedTotalRamBytes: Long? = null,
    val blockOnLowRamDevice: Boolean = false
)
