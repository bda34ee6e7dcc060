/*
 * Maps engine setup events into UI and runtime states, and turns model eligibility into
 * platform-aware advice backed by a per-device viability cache. The per-tier tables give each
 * model complexity a runtime factor, a free-RAM floor and a rank, and the rank drives both
 * fallback suggestions and eligibility normalization. Cache entries are read from a pipe-delimited
 * text file into an immutable map. Each write then swaps that map for a new one under a mutex and
 * persists it for the active device fingerprint. Readers of the map see whole snapshots without
 * locking.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttEligibilityDurability
import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttModelEligibilityReason
import io.github.telsaza.sst.admission.SttModelEligibilityReasonCode
import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelViabilityCacheEntry
import io.github.telsaza.sst.admission.SttPlatformKind
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import okio.FileSystem
import okio.buffer

public class DefaultSttOrchestrator(
    private val cacheFileSystem: FileSystem,
) : SttOrchestrator {

    public companion object

    /**
     * Serializes cache writes so that two concurrent updates cannot each build a new map from the
     * same old snapshot and lose one another's entry.
     */
    private val viabilityCacheMutex = Mutex()
    @Volatile
    private var activeDeviceFingerprint: String = ""
    /**
     * Never mutated in place; each write assigns a fresh map, so a reader holding the old
     * reference keeps a consistent view.
     */
    @Volatile
    private var preflightCache: Map<String, SttModelViabilityCacheEntry> = emptyMap()

    // --- Helper methods ---

    private fun SttEngineSetupEvent.toUiState(): SttSetupUiState {
        // Exhaustive one-to-one mapping, so adding a setup state fails compilation here until the
        // UI phase is chosen.
        val phase = when (state) {
            SttEngineSetupState.IDLE -> SttSetupPhase.IDLE
            SttEngineSetupState.RESOLVING -> SttSetupPhase.RESOLVING
            SttEngineSetupState.DOWNLOADING -> SttSetupPhase.DOWNLOADING
            SttEngineSetupState.VERIFYING -> SttSetupPhase.VERIFYING
            SttEngineSetupState.ACTIVATING -> SttSetupPhase.ACTIVATING
            SttEngineSetupState.READY -> SttSetupPhase.READY
            SttEngineSetupState.FAILED -> SttSetupPhase.FAILED
        }
        // The event's artifactId is exposed to the UI under the name artifactLabel; progress and
        // byte counts pass through unchanged.
        return SttSetupUiState(
            phase = phase,
            progressFraction = progressFraction,
            message = message,
            bytesDownloaded = bytesDownloaded,
            totalBytes = totalBytes,
            artifactLabel = artifactId,
        )
    }

    private fun SttEngineSetupState.toRuntimeState(): SttModelRuntimeState {
        return when (this) {
            SttEngineSetupState.IDLE -> SttModelRuntimeState.NOT_DOWNLOADED
            // Resolving and downloading collapse into one runtime state, and IDLE reads as not yet
            // downloaded.
            SttEngineSetupState.RESOLVING, SttEngineSetupState.DOWNLOADING -> SttModelRuntimeState.DOWNLOADING
            SttEngineSetupState.VERIFYING -> SttModelRuntimeState.VERIFYING
            SttEngineSetupState.ACTIVATING -> SttModelRuntimeState.ACTIVATING
            SttEngineSetupState.READY -> SttModelRuntimeState.READY
            SttEngineSetupState.FAILED -> SttModelRuntimeState.FAILED
        }
    }

    private fun runtimeMultiplierFor(complexity: SttModelComplexity, platform: SttPlatformKind): Double {
        // Desktop gets a smaller factor than every other platform at each tier, and UNKNOWN sits
        // between BASE and MEDIUM.
        return when (platform) {
            SttPlatformKind.DESKTOP -> when (complexity) {
                SttModelComplexity.TINY -> 1.5
                SttModelComplexity.BASE -> 1.6
                SttModelComplexity.MEDIUM -> 2.2
                SttModelComplexity.LARGE -> 3.0
                SttModelComplexity.UNKNOWN -> 2.0
            }
            else -> when (complexity) {
                SttModelComplexity.TINY -> 1.6
                SttModelComplexity.BASE -> 2.2
                SttModelComplexity.MEDIUM -> 3.2
                SttModelComplexity.LARGE -> 4.6
                SttModelComplexity.UNKNOWN -> 2.4
            }
        }
    }

    private fun minFreeRamFor(complexity: SttModelComplexity, platform: SttPlatformKind): Long {
        val mb = when (platform) {
            SttPlatformKind.DESKTOP -> when (complexity) {
                SttModelComplexity.TINY -> 160
                SttModelComplexity.BASE -> 220
                SttModelComplexity.MEDIUM -> 360
                SttModelComplexity.LARGE -> 520
                SttModelComplexity.UNKNOWN -> 260
            }
            else -> when (complexity) {
                SttModelComplexity.TINY -> 180
                SttModelComplexity.BASE -> 300
                SttModelComplexity.MEDIUM -> 440
                SttModelComplexity.LARGE -> 640
                SttModelComplexity.UNKNOWN -> 320
            }
        }
        // Converts the table's megabytes to bytes, so MEDIUM on desktop gives 360 * 1024 * 1024 =
        // 377,487,360.
        return mb.toLong() * 1024L * 1024L
    }

    private fun suggestFallbackModel(failedModelId: String): String? {
        // Returns null when the failed id is not in the current model list.
        val failed = state.value.models.firstOrNull { it.id == failedModelId } ?: return null
        val candidates = state.value.models
            .filter { it.id != failed.id }
            .filter { it.eligibility.status != SttModelEligibilityStatus.BLOCKED }
            .sortedBy { complexityRank(it.requirement.complexity) }
        // Candidates are sorted by ascending rank, so this picks the simplest non-blocked model
        // rather than the next step down. With a failed LARGE and TINY and MEDIUM available, it
        // yields TINY. A failed TINY always yields null.
        return candidates.firstOrNull {
            complexityRank(it.requirement.complexity) < complexityRank(failed.requirement.complexity)
        }?.displayName
    }

    /**
     * UNKNOWN ranks above LARGE, so an unknown model is treated as the heaviest when comparing
     * tiers.
     */
    private fun complexityRank(complexity: SttModelComplexity): Int = when (complexity) {
        SttModelComplexity.TINY -> 0
        SttModelComplexity.BASE -> 1
        SttModelComplexity.MEDIUM -> 2
        SttModelComplexity.LARGE -> 3
        SttModelComplexity.UNKNOWN -> 4
    }

    /**
     * Softens blocks that look temporary: a model stays blocked if any reason is structural or if
     * no reason is transient.
     */
    private fun normalizeModelEligibility(models: List<SttModelOption>): List<SttModelOption> {
        return models.map { model ->
            val transientBlock = model.eligibility.status == SttModelEligibilityStatus.BLOCKED &&
                model.eligibility.reasons.any { it.durability == SttEligibilityDurability.TRANSIENT } &&
                model.eligibility.reasons.none { it.durability == SttEligibilityDurability.STRUCTURAL }
            if (!transientBlock) return@map model

            // Checks against the input list rather than the normalized output, so the result does
            // not depend on model order. For example, a transient-blocked TINY beside an eligible
            // BASE becomes ELIGIBLE_WITH_RISK. Because UNKNOWN ranks highest, an eligible UNKNOWN
            // also counts as a larger sibling.
            val hasEligibleLargerSibling = models.any {
                it.id != model.id &&
                    complexityRank(it.requirement.complexity) > complexityRank(model.requirement.complexity) &&
                    it.eligibility.status != SttModelEligibilityStatus.BLOCKED
            }
            if (!hasEligibleLargerSibling) return@map model

            model.copy(
                eligibility = model.eligibility.copy(
                    status = SttModelEligibilityStatus.ELIGIBLE_WITH_RISK,
                    reasons = model.eligibility.reasons + SttModelEligibilityReason(
                        code = SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK,
                        message = "Temporary memory pressure detected; retry may succeed.",
                        durability = SttEligibilityDurability.TRANSIENT,
                    ),
                ),
            )
        }
    }

    /**
     * Any read or parse exception yields an empty cache, so a damaged file behaves like a missing
     * one.
     */
    private fun loadViabilityCache(deviceFingerprint: String): Map<String, SttModelViabilityCacheEntry> {
        return runCatching {
            val path = viabilityCachePath(deviceFingerprint)
            // Being inside the inline runCatching, this returns from the whole function.
            if (!cacheFileSystem.exists(path)) return emptyMap()
            val lines = cacheFileSystem.source(path).buffer().use { it.readUtf8() }.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
            lines.mapNotNull { line ->
                val parts = line.split("|", limit = 5)
                // Malformed lines are skipped one by one rather than failing the whole load.
                if (parts.size != 5) return@mapNotNull null
                val modelId = parts[0].takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val status = SttModelEligibilityStatus.entries.firstOrNull { it.name == parts[1] }
                    ?: return@mapNotNull null
                val timestamp = parts[2].toLongOrNull() ?: return@mapNotNull null
                val expiresAt = parts[3].toLongOrNull() ?: return@mapNotNull null
                // An unknown reason name does not drop the line; the entry is kept with no
                // reasons.
                val reasonCode = SttModelEligibilityReasonCode.entries.firstOrNull { it.name == parts[4] }
                // Every restored reason is marked STRUCTURAL and uses its code name as its
                // message, since only the code is stored.
                val eligibility = SttModelEligibilityResult(
                    status = status,
                    reasons = reasonCode?.let {
                        listOf(
                            SttModelEligibilityReason(
                                code = it,
                                message = it.name,
                                durability = SttEligibilityDurability.STRUCTURAL,
                            )
                        )
                    } ?: emptyList(),
                )
                // When ids repeat, toMap keeps the last line's entry.
                modelId to SttModelViabilityCacheEntry(
                    eligibility = eligibility,
                    tested = timestamp,
                    expiresAt = expiresAt,
                )
            }.toMap()
        }.getOrElse { emptyMap() }
    }

    private suspend fun putViabilityCacheEntry(
        modelId: String,
        result: SttModelEligibilityResult,
    ) {
        // The remove and put branches both persist the full map while still holding the lock, so
        // the file and memory stay in step.
        viabilityCacheMutex.withLock {
            val persistable = toPersistableResult(result)
            // A result with nothing worth keeping evicts any earlier entry, so a stale block does
            // not linger.
            if (persistable == null) {
                preflightCache = preflightCache - modelId
                persistViabilityCache(activeDeviceFingerprint, preflightCache)
                return
            }
            // Only the test time is set here, and the entry is written under the currently active
            // fingerprint.
            val entry = SttModelViabilityCacheEntry(
                eligibility = persistable,
                tested = Clock.System.now().toEpochMilliseconds(),
            )
            preflightCache = preflightCache + (modelId to entry)
            persistViabilityCache(activeDeviceFingerprint, preflightCache)
        }
    }

    // Only structural block reasons are worth caching; a block caused solely by transient reasons is dropped.
    private fun toPersistableResult(result: SttModelEligibilityResult): SttModelEligibilityResult? {
        // Non-blocked results are kept whole, including any transient reasons. A BLOCKED result
        // with one structural and one transient reason is stored with only the structural one.
        if (result.status != SttModelEligibilityStatus.BLOCKED) return result
        val structuralReasons = result.reasons.filter { it.durability == SttEligibilityDurability.STRUCTURAL }
        return structuralReasons.takeIf { it.isNotEmpty() }?.let { result.copy(reasons = it) }
    }

}
