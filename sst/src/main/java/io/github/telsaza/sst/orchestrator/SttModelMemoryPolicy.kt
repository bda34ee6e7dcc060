/*
 * Computes the minimum free RAM, in bytes, needed before a speech model is loaded. For models that
 * are not Qwen3 ASR, a measured Android or iOS floor, looked up by exact model id, wins. Otherwise
 * Qwen3 ASR needs a flat 2,560 MiB and other models get a floor based on their complexity.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttPlatformKind

internal fun parakeetMinFreeRamBytes(
    complexity: SttModelComplexity,
    isQwen3Asr: Boolean,
    modelId: String? = null,
    platform: SttPlatformKind = SttPlatformKind.UNKNOWN
): Long {
    // Measured per-platform floors take precedence over the complexity-based estimates.
    if (!isQwen3Asr) {
        measuredMobileRamFloor(modelId, platform)?.let { return it }
    }
    val minFreeMegabytes = when {
        isQwen3Asr -> 2_560
        else -> when (complexity) {
            SttModelComplexity.TINY -> 400
            SttModelComplexity.BASE -> 800
            SttModelComplexity.MEDIUM -> 2_400
            else -> error("Unsupported Parakeet preset complexity: $complexity")
        }
    }
    // MiB to bytes, for example BASE gives 800 * 1,048,576 = 838,860,800.
    return minFreeMegabytes * 1_024L * 1_024L
}

internal fun measuredMobileRamFloor(modelId: String?, platform: SttPlatformKind): Long? {
    // A null or unlisted model id, or a platform other than Android or iOS, returns null, so the
    // caller falls back to the complexity estimate; whisper-base on iOS gives 400 MiB =
    // 419,430,400 bytes.
    val floors = measuredMobileRamFloorsMiB[modelId] ?: return null
    val mib = when (platform) {
        SttPlatformKind.ANDROID -> floors.first
        SttPlatformKind.IOS -> floors.second
        else -> return null
    }
    return mib * 1_024L * 1_024L
}

/**
 * Measured floor of free memory per model, in MiB, as (Android, iOS).
 */
private val measuredMobileRamFloorsMiB: Map<String, Pair<Long, Long>> = mapOf(
    "whisper-tiny" to (300L to 300L),
    "whisper-tiny-en" to (300L to 300L),
    "whisper-base" to (350L to 400L),
    "whisper-base-en" to (350L to 400L),
    "parakeet-0.6b-v3-int8" to (1_300L to 1_150L),
    "nemotron-speech-streaming-en-0.6b-560ms-int8" to (1_200L to 1_050L),
    "nemotron-3.5-asr-streaming-0.6b-560ms-int8" to (1_100L to 1_050L),
)
