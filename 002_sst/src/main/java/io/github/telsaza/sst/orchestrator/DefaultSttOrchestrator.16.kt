/*
 * Samples device capabilities and adjusts model eligibility results from those samples and from
 * cached verdicts. sampleProbeWindow runs probes under probeMutex and merges them into one
 * profile. It also counts the low-heap samples that applyHysteresis uses to soften blocks whose
 * reasons are all transient. resolveEffectiveEligibility lets an unexpired cached block with a
 * structural reason override a freshly computed result. fullProbeWindowSampledAt and
 * recentProbeSamples are shared across calls and are only changed inside the mutex.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttEligibilityDurability
import io.github.telsaza.sst.admission.SttModelEligibilityReason
import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelViabilityCacheEntry
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class DefaultSttOrchestrator internal constructor(
    private val config: SttOrchestratorConfig,
    private val capabilityAdapter: SttCapabilityAdapter,
    private val audioSourceAdapterFactory: SttAudioSourceAdapterFactory,
    private val phraseProvider: SttPhraseProvider,
    private val modelStore: SttModelStore,
    private val engineAdapterFactory: SttEngineAdapterFactory,
    private val ephemeralEngineFactory: SttEphemeralEngineAdapterFactory?,
    private val profilingService: SttProfilingService?,
    private val eventSink: SttEventSink,
    private val eventSinks: List<SttEventSink>,
    private val probeDeviceCapabilities: suspend () -> SttDeviceCapabilityProfile,
    private val captureDispatcher: CoroutineDispatcher,
) : SttOrchestrator {
    /**
     * Serializes probe windows so that concurrent callers cannot interleave probes or overwrite
     * each other's recentProbeSamples.
     */
    private val probeMutex = Mutex()
    private val probeTimeSource: TimeSource = kotlin.time.TimeSource.Monotonic
    /**
     * Set only after a full three-probe window, not on the reuse path, so reuse expires five
     * minutes after the last full window.
     */
    private var fullProbeWindowSampledAt: TimeMark? = null
    private var recentProbeSamples: List<SttDeviceCapabilityProfile> = emptyList()

    public companion object

    /**
     * Probes the device and merges the probe with recent samples. A full window of three
     * probes is taken unless a full window was sampled less than five minutes ago on the
     * same device, in which case the last two samples are reused.
     */
    private suspend fun sampleProbeWindow(): ProbeSampleWindow = probeMutex.withLock {
        val firstProbe = probeDeviceCapabilities()
        // Example: a full window sampled 120000 ms ago with a matching fingerprint gives reuse. On
        // the first call the mark is null, the chain yields null, and the comparison with true is
        // false.
        val canReuseRecent = fullProbeWindowSampledAt
            ?.elapsedNow()
            ?.inWholeMilliseconds
            ?.let { it < 300_000L } == true &&
            recentProbeSamples.lastOrNull()?.deviceFingerprint == firstProbe.deviceFingerprint
        val samples = if (canReuseRecent) {
            // Yields three samples when at least two are stored, costing only one new probe.
            recentProbeSamples.takeLast(2) + firstProbe
        } else {
            buildList {
                add(firstProbe)
                repeat(2) {
                    // The full window takes at least 800 ms while holding the mutex.
                    delay(400.milliseconds)
                    add(probeDeviceCapabilities())
                }
            }.also {
                fullProbeWindowSampledAt = probeTimeSource.markNow()
            }
        }
        recentProbeSamples = samples
        val latest = samples.last()
        // A sample counts as low heap when less than 18% of the heap limit is available.
        val lowHeapSamples = samples.count { probe ->
            val maxHeap = probe.maxHeapBytes ?: 0L
            val limitMb = probe.largeMemoryClassMb ?: probe.memoryClassMb ?: 0
            // Example: maxHeap 256 MiB and memoryClass 192 give a 256 MiB limit, so 18% is about
            // 46 MiB and 40 MiB available counts as low. A probe with no available heap or a zero
            // limit is never counted.
            val limitBytes = maxOf(maxHeap, limitMb.toLong() * 1024L * 1024L)
            probe.availableHeapBytes?.let { available ->
                limitBytes > 0L && available < (limitBytes * 0.18).toLong()
            } == true
        }
        // Capacities take the smallest reported value and availability goes through medianOrNull.
        // When no sample reports a field, the latest probe's own value, null as well, is kept.
        val totalRam = samples.mapNotNull { it.totalRamBytes }.minOrNull() ?: latest.totalRamBytes
        val availableRam = samples.mapNotNull { it.availableRamBytes }.medianOrNull() ?: latest.availableRamBytes
        val availableHeap = samples.mapNotNull { it.availableHeapBytes }.medianOrNull() ?: latest.availableHeapBytes
        val freeStorage = samples.mapNotNull { it.freeStorageBytes }.minOrNull() ?: latest.freeStorageBytes
        // All other fields, including deviceFingerprint, come from the newest sample.
        val merged = latest.copy(
            totalRamBytes = totalRam,
            availableRamBytes = availableRam,
            availableHeapBytes = availableHeap,
            freeStorageBytes = freeStorage,
        )
        ProbeSampleWindow(
            probe = merged,
            lowHeapSamples = lowHeapSamples,
            sampleCount = samples.size,
        )
    }

    private fun applyHysteresis(
        modelId: String,
        computed: SttModelEligibilityResult,
        blockingReasons: List<SttModelEligibilityReason>,
        lowHeapSamples: Int,
        sampleCount: Int,
        isSwitching: Boolean,
    ): SttModelEligibilityResult {
        if (computed.status != SttModelEligibilityStatus.BLOCKED) return computed
        // An empty reason list counts as not transient-only, so the block is returned unchanged.
        val transientOnly = blockingReasons.isNotEmpty() && blockingReasons.all {
            it.durability == SttEligibilityDurability.TRANSIENT
        }
        if (!transientOnly) return computed

        // While switching, a transient-only block is always downgraded regardless of heap samples.
        if (isSwitching) {
            eventSink.emit(SttDiagnosticEvent.EligibilityGuardApplied(modelId, "downgrade_to_risk", "switching"))
            return computed.copy(status = SttModelEligibilityStatus.ELIGIBLE_WITH_RISK)
        }
        // Example: with 3 samples the block stands only if at least 2 were low-heap, so 1 of 3
        // downgrades. With 1 sample, a single low-heap sample keeps it.
        val lowHeapPressure = lowHeapSamples >= minOf(2, sampleCount)
        if (!lowHeapPressure) {
            eventSink.emit(
                SttDiagnosticEvent.EligibilityGuardApplied(
                    modelId = modelId,
                    action = "downgrade_to_risk",
                    reason = "lowHeapSamples=$lowHeapSamples/$sampleCount",
                ),
            )
            return computed.copy(status = SttModelEligibilityStatus.ELIGIBLE_WITH_RISK)
        }
        return computed
    }

    private fun resolveEffectiveEligibility(
        computed: SttModelEligibilityResult,
        cached: SttModelViabilityCacheEntry?,
    ): SttModelEligibilityResult {
        if (cached == null || isCacheEntryExpired(cached)) return computed
        // Only a cached block with at least one STRUCTURAL reason wins. Cached transient blocks
        // and non-blocked cached results defer to the computed result.
        val cachedDurableBlock = cached.result.status == SttModelEligibilityStatus.BLOCKED &&
            cached.result.reasons.any { it.durability == SttEligibilityDurability.STRUCTURAL }
        return when {
            cachedDurableBlock -> cached.result
            else -> computed
        }
    }

}
