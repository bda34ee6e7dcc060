/*
 * Decides from a device capability profile and a model requirement profile whether a model may be
 * admitted. A series of independent checks runs in turn: ABI, storage, free RAM, total RAM tier,
 * heap cap and available heap, the low-RAM flag, and unknown platform. Each check either blocks,
 * adding a reason to both lists, or flags risk, adding a reason only to the full list. The final
 * status is BLOCKED if anything blocked, otherwise ELIGIBLE_WITH_RISK if any risk was flagged,
 * otherwise ELIGIBLE. evaluate runs the same computation with isModelLoaded false and keeps only
 * the eligibility part.
 */
package io.github.telsaza.sst.admission

/**
 * Pure, deterministic evaluator for coarse STT model eligibility.
 *
 * This evaluator does not activate models, does not trigger downloads, and does not run inference.
 */
object SttCapabilityEvaluator {
    /**
     * Turns memory-class megabyte values into bytes for the heap cap, in binary units.
     */
    private const val BYTES_PER_MB = 1024L * 1024L
    /**
     * A required size above 88% of the heap cap is a risk, and above 94% it blocks.
     */
    private const val HEAP_RISK_RATIO = 0.88
    private const val HEAP_HARD_BLOCK_RATIO = 0.94
    /**
     * The tolerated heap shortfall is the larger of 12% of requiredRam and 24MB. For example,
     * requiredRam of 400MB gives max(48MB, 24MB) = 48MB, so a deficit of up to 48MB is only a
     * risk.
     */
    private const val HEAP_NEAR_THRESHOLD_RATIO = 0.12
    private const val HEAP_NEAR_THRESHOLD_MIN_MB = 24L

    fun evaluate(
        capability: SttDeviceCapabilityProfile,
        requirement: SttModelRequirementProfile
    ): SttModelEligibilityResult = evaluateAdmission(
        capability = capability,
        requirement = requirement
    ).eligibility

    fun evaluateAdmission(
        capability: SttDeviceCapabilityProfile,
        requirement: SttModelRequirementProfile,
        isModelLoaded: Boolean = false
    ): SttModelAdmissionAssessment {
        val reasons = mutableListOf<SttModelEligibilityReason>()
        val blockingReasons = mutableListOf<SttModelEligibilityReason>()
        var hasRisk = false

        // A blocking reason goes into both lists, so reasons holds every finding in check order
        // and blockingReasons is its blocking subset.
        fun block(
            reason: SttModelEligibilityReason
        ) {
            reasons += reason
            blockingReasons += reason
        }

        // This check is skipped when either side lists no ABIs, so missing data never blocks. A
        // declared ABI matches if it contains any required ABI string as a case-insensitive
        // substring.
        if (requirement.requiredAbis.isNotEmpty() && capability.supportedAbis.isNotEmpty()) {
            val supported = capability.supportedAbis.any { declaredAbi ->
                requirement.requiredAbis.any { requiredAbi ->
                    declaredAbi.contains(requiredAbi, ignoreCase = true)
                }
            }
            if (!supported) {
                block(
                    SttModelEligibilityReason(
                        code = SttModelEligibilityReasonCode.ABI_UNSUPPORTED,
                        detail = "Model ABI requirements do not match this device.",
                        durability = SttEligibilityDurability.STRUCTURAL
                    )
                )
            }
        }

        // Needed storage is the download size plus the minimum free space, or only the minimum
        // when the download size is null. For example, 300MB + 100MB = 400MB. The check is skipped
        // when free storage is unknown or the requirement is zero.
        val required = requirement.expectedDownloadBytes?.plus(requirement.minFreeStorageBytes)
            ?: requirement.minFreeStorageBytes
        val free = capability.freeStorageBytes
        if (free != null && required > 0L && free < required) {
            block(
                SttModelEligibilityReason(
                    code = SttModelEligibilityReasonCode.INSUFFICIENT_STORAGE,
                    detail = "Storage low: free=${free.toMb()}MB, required=${required.toMb()}MB.",
                    durability = SttEligibilityDurability.TRANSIENT
                )
            )
        }

        val availableRam = capability.availableRamBytes
        val availableHeap = capability.availableHeapBytes
        // The runtime estimate is the download size scaled by the multiplier and truncated to
        // Long, and requiredRam takes the larger of that and minFreeRamBytes. For example, 200MB ×
        // 1.5 = 300MB beats a 256MB minimum, so 300MB is used.
        val estimatedRuntime = ((requirement.expectedDownloadBytes ?: 0L) * requirement.estimatedRuntimeMultiplier)
            .toLong()
        val requiredRam = maxOf(estimatedRuntime, requirement.minFreeRamBytes)
        // The free-RAM check is skipped when isModelLoaded is true or available RAM is unknown.
        if (!isModelLoaded && availableRam != null && availableRam < requiredRam) {
            block(
                SttModelEligibilityReason(
                    code = SttModelEligibilityReasonCode.INSUFFICIENT_RAM,
                    detail = "RAM low: avail=${availableRam.toMb()}MB, required=${requiredRam.toMb()}MB.",
                    durability = SttEligibilityDurability.TRANSIENT
                )
            )
        }

        val totalRam = capability.totalRamBytes
        val minTotalRam = requirement.minTotalRamBytes
        val recommendedTotalRam = requirement.recommendedTotalRamBytes
        // Total RAM below the minimum blocks as STRUCTURAL. The recommended-tier risk is
        // considered only when the minimum check did not block.
        if (totalRam != null && minTotalRam != null && totalRam < minTotalRam) {
            block(
                SttModelEligibilityReason(
                    code = SttModelEligibilityReasonCode.INSUFFICIENT_RAM,
                    detail = "Device RAM tier too small: total=${totalRam.toMb()}MB, minimum=${minTotalRam.toMb()}MB.",
                    durability = SttEligibilityDurability.STRUCTURAL
                )
            )
        } else if (totalRam != null && recommendedTotalRam != null && totalRam < recommendedTotalRam) {
            hasRisk = true
            reasons += SttModelEligibilityReason(
                code = SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK,
                detail = "Device is below the recommended RAM tier: total=${totalRam.toMb()}MB, recommended=${recommendedTotalRam.toMb()}MB.",
                durability = SttEligibilityDurability.STRUCTURAL
            )
        }

        // Heap checks run only when the model is not loaded and the platform is neither JVM nor
        // ANDROID, which includes UNKNOWN.
        if (!isModelLoaded && capability.platform != SttPlatformKind.JVM && capability.platform != SttPlatformKind.ANDROID) {
            // The cap is the larger of maxHeapBytes and the memory class in bytes, with
            // largeMemoryClassMb preferred over memoryClassMb. It is null when both are absent or
            // zero, which skips the cap checks.
            val heapCap = maxOf(
                capability.maxHeapBytes ?: 0L,
                (capability.largeMemoryClassMb ?: capability.memoryClassMb ?: 0) * BYTES_PER_MB
            ).takeIf { it > 0L }

            if (heapCap != null) {
                // For a 512MB cap, a required size above about 450.6MB is a risk, and above about
                // 481.3MB it blocks.
                val nearCapThreshold = (heapCap * HEAP_RISK_RATIO).toLong()
                val nearHardCapThreshold = (heapCap * HEAP_HARD_BLOCK_RATIO).toLong()
                if (requiredRam > nearHardCapThreshold) {
                    block(
                        SttModelEligibilityReason(
                            code = SttModelEligibilityReasonCode.INSUFFICIENT_RAM,
                            detail = "Heap cap low: cap=${heapCap.toMb()}MB, required=${requiredRam.toMb()}MB.",
                            durability = SttEligibilityDurability.TRANSIENT
                        )
                    )
                } else if (requiredRam > nearCapThreshold) {
                    hasRisk = true
                    reasons += SttModelEligibilityReason(
                        code = SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK,
                        detail = "Near heap cap: cap=${heapCap.toMb()}MB, required=${requiredRam.toMb()}MB.",
                        durability = SttEligibilityDurability.TRANSIENT
                    )
                }
            }

            // Available heap is compared with the same requiredRam. A shortfall within the
            // tolerance only adds risk, and a larger one blocks.
            if (availableHeap != null && availableHeap < requiredRam) {
                val deficit = requiredRam - availableHeap
                val nearWarnThreshold = maxOf(
                    HEAP_NEAR_THRESHOLD_MIN_MB * BYTES_PER_MB,
                    (requiredRam * HEAP_NEAR_THRESHOLD_RATIO).toLong()
                )
                if (deficit <= nearWarnThreshold) {
                    hasRisk = true
                    reasons += SttModelEligibilityReason(
                        code = SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK,
                        detail = "Heap near threshold: availHeap=${availableHeap.toMb()}MB, required=${requiredRam.toMb()}MB.",
                        durability = SttEligibilityDurability.TRANSIENT
                    )
                } else {
                    block(
                        SttModelEligibilityReason(
                            code = SttModelEligibilityReasonCode.INSUFFICIENT_RAM,
                            detail = "Heap low: availHeap=${availableHeap.toMb()}MB, required=${requiredRam.toMb()}MB.",
                            durability = SttEligibilityDurability.TRANSIENT
                        )
                    )
                }
            }
        }

        // Applies only to MEDIUM or LARGE models when the flag is exactly true, so a null flag
        // counts as not low-RAM. blockOnLowRamDevice decides between a STRUCTURAL block and a
        // TRANSIENT risk.
        if (capability.isLowRamDevice == true && (requirement.complexity == SttModelComplexity.MEDIUM || requirement.complexity == SttModelComplexity.LARGE)) {
            if (requirement.blockOnLowRamDevice) {
                block(
                    SttModelEligibilityReason(
                        code = SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK,
                        detail = "Low-RAM device flag is set; activation risk is high.",
                        durability = SttEligibilityDurability.STRUCTURAL
                    )
                )
            } else {
                hasRisk = true
                reasons += SttModelEligibilityReason(
                    code = SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK,
                    detail = "Low-RAM device flag is set; activation risk is high.",
                    durability = SttEligibilityDurability.TRANSIENT
                )
            }
        }

        // An UNKNOWN platform adds risk but never blocks on its own.
        if (capability.platform == SttPlatformKind.UNKNOWN) {
            hasRisk = true
            reasons += SttModelEligibilityReason(
                code = SttModelEligibilityReasonCode.UNKNOWN_DEVICE_PROFILE,
                detail = "Device profile is incomplete; eligibility may be conservative.",
                durability = SttEligibilityDurability.TRANSIENT
            )
        }

        // Blocking takes precedence over risk, and risk reasons are still kept in reasons when the
        // status is BLOCKED.
        val status = when {
            blockingReasons.isNotEmpty() -> SttModelEligibilityStatus.BLOCKED
            hasRisk -> SttModelEligibilityStatus.ELIGIBLE_WITH_RISK
            else -> SttModelEligibilityStatus.ELIGIBLE
        }
        return SttModelAdmissionAssessment(
            eligibility = SttModelEligibilityResult(status = status, reasons = reasons),
            blockingReasons = blockingReasons
        )
    }
}
