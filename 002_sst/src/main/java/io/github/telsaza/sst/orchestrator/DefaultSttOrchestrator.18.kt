/*
 * Keeps a per-device cache of model eligibility results on an okio file system, and groups the
 * state of one live streaming transcription session. persistViabilityCache writes a map of model
 * IDs to entries as text lines, parseViabilityLine reads one line back, and isCacheEntryExpired
 * then decides whether a loaded entry is still usable. The file name comes from the sanitized
 * device fingerprint, so the writer and the reader meet only when they use the same fingerprint.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttEligibilityDurability
import io.github.telsaza.sst.admission.SttModelEligibilityReason
import io.github.telsaza.sst.admission.SttModelEligibilityReasonCode
import io.github.telsaza.sst.admission.SttModelEligibilityResult
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelViabilityCacheEntry
import io.github.telsaza.sst.admission.SttValidationIssue
import io.github.telsaza.sst.audio.capture.SttPcmChunkQueue
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import okio.FileSystem
import okio.Path
import okio.buffer

class DefaultSttOrchestrator(
    private val config: SttOrchestratorConfig,
    private val cacheFileSystem: FileSystem,
) : SttOrchestrator {

    private data class ProbeSampleWindow(
        val profile: SttDeviceCapabilityProfile,
        val lowHeapSamples: Int,
        val sampleCount: Int,
    )

    // One line per model:
    // modelId|status|reasonCode|durability|updatedAtEpochMs|appSchemaVersion|detail
    private fun persistViabilityCache(
        deviceFingerprint: String,
        values: Map<String, SttModelViabilityCacheEntry>,
    ) {
        /**
         * runCatching swallows any I/O or formatting failure, so the caller never sees an error
         * from a failed write.
         */
        runCatching {
            val path = viabilityCachePath(deviceFingerprint)
            path.parent?.let { parent ->
                cacheFileSystem.createDirectories(parent)
            }
            // Only the first reason of each result is stored, so a reloaded entry has at most one
            // reason.
            val payload = values.entries.joinToString("\n") { (modelId, result) ->
                val firstReason = result.result.reasons.firstOrNull()
                // Newlines and pipes become spaces because they would split the record or shift
                // its fields when it is read back.
                val detail = firstReason?.detail
                    .orEmpty()
                    .replace('\n', ' ')
                    .replace('|', ' ')
                val code = firstReason?.code?.name.orEmpty()
                val durability = firstReason?.durability?.name.orEmpty()
                listOf(
                    modelId,
                    result.result.status.name,
                    code,
                    durability,
                    result.updatedAtEpochMs.toString(),
                    result.appSchemaVersion.toString(),
                    detail,
                ).joinToString(separator = "|")
            }
            // sink() replaces the file, so each call rewrites the whole map rather than appending
            // to it.
            cacheFileSystem.sink(path).buffer().use { sink ->
                sink.writeUtf8(payload)
            }
        }
    }

    /**
     * A non-structural entry updated 11 minutes ago is 660,000 ms old, which is above 600,000, so
     * it expires. A structural entry of the same age lasts until 604,800,000 ms.
     */
    private fun isCacheEntryExpired(entry: SttModelViabilityCacheEntry): Boolean {
        val now = Clock.System.now().toEpochMilliseconds()
        // Structural reasons are kept for a week, everything else for ten minutes.
        val ttl = if (entry.result.reasons.any { reason -> reason.durability == SttEligibilityDurability.STRUCTURAL }) {
            7L * 24L * 60L * 60L * 1000L
        } else {
            10L * 60L * 1000L
        }
        // Any schema version other than 4 expires at once. A timestamp of zero or less never
        // expires by age.
        return entry.appSchemaVersion != 4 ||
            (entry.updatedAtEpochMs > 0L && (now - entry.updatedAtEpochMs) > ttl)
    }

    private fun viabilityCachePath(deviceFingerprint: String): Path =
        config.viabilityCacheDirectory / "${deviceFingerprint.sanitizeFileName()}.cache"

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * so "a/b:c" gives "a_b_c" and no path separator reaches the file name.
     */
    private fun String.sanitizeFileName(): String =
        replace(Regex("[^a-zA-Z0-9._-]"), "_")

    private fun List<SttValidationIssue>.joinIssueSummary(): String =
        joinToString(separator = " ") { issue -> "${issue.code}: ${issue.message}" }

    private fun String.trimLine(): String = this.trim()

    private fun String.isNotEmptyLine(): Boolean = isNotEmpty()

    private fun String.parseViabilityLine(): Pair<String, SttModelViabilityCacheEntry>? {
        // The limit of 7 keeps everything after the sixth pipe inside the detail field.
        val parts = split('|', limit = 7)
        if (parts.size < 7) return null

        val modelId = parts[0]
        // An unknown status name rejects the whole line. An unknown code or durability drops only
        // the reason.
        val status = runCatching { SttModelEligibilityStatus.valueOf(parts[1]) }.getOrNull() ?: return null
        val code = parts.getOrNull(2)?.let { raw ->
            runCatching { SttModelEligibilityReasonCode.valueOf(raw) }.getOrNull()
        }
        val durability = parts.getOrNull(3)?.let { raw ->
            runCatching { SttEligibilityDurability.valueOf(raw) }.getOrNull()
        }
        // An unparseable timestamp becomes 0, so the entry never expires by age.
        val updatedAt = parts.getOrNull(4)?.toLongOrNull() ?: 0L
        val schemaVersion = parts.getOrNull(5)?.toIntOrNull() ?: 4
        val detail = parts.getOrNull(6).orEmpty()
        // A stored reason with an empty detail reads back as no reason at all.
        val reasons = if (code != null && durability != null && detail.isNotBlank()) {
            listOf(
                SttModelEligibilityReason(
                    code = code,
                    detail = detail,
                    durability = durability,
                )
            )
        } else {
            emptyList()
        }
        return modelId to SttModelViabilityCacheEntry(
            result = SttModelEligibilityResult(
                status = status,
                reasons = reasons,
            ),
            updatedAtEpochMs = updatedAt,
            appSchemaVersion = schemaVersion,
        )
    }

    private class LiveStreamingSession(
        val pcm: io.github.telsaza.sst.audio.capture.SttPcmChunkQueue,
        val events: Channel<SttTranscriptionEvent>,
        val result: CompletableDeferred<Result<SttTranscriptionResult>>,
        val job: Job,
    ) {
        /**
         * Volatile makes a failure written on one thread visible to readers on other threads.
         */
        @Volatile
        var failure: Throwable? = null
    }

    companion object
}
