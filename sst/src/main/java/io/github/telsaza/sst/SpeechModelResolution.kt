/*
 * The result of resolving a model for a language and mode is either a direct match, a fallback
 * that carries its reason, or no model at all.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.toRecommendationCandidate

public sealed interface SpeechModelResolution {
    public data class Resolved(
        val model: SpeechModel,
        val mode: SpeechTranscriptionMode,
        val language: String,
    ) : SpeechModelResolution

    public data class Fallback(
        val model: SpeechModel,
        val mode: SpeechTranscriptionMode,
        val language: String,
        val reason: SpeechModelResolutionReason,
    ) : SpeechModelResolution

    /**
     * This case carries only the reason and gives no model, mode or language.
     */
    public data class Unavailable(
        val reason: SpeechModelResolutionReason,
    ) : SpeechModelResolution
}

/*
 * Picks a catalog model for a language and transcription mode: the tag is normalized, models are
 * narrowed to that language, and a private helper filters by mode and download size before
 * SttRecommendationPolicy ranks them. When nothing is picked, the same filters are re-run one
 * stage at a time to name the first stage that emptied the list. A live request may then retry in
 * batch mode and return a Fallback that keeps that reason.
 */
internal fun resolveSpeechModel(
    models: List<SttModelOption>,
    device: SttDeviceCapabilityProfile?,
    language: String,
    mode: SpeechTranscriptionMode,
    allowRiskyModels: Boolean,
    fallbackToBatch: Boolean,
    maximumDownloadBytes: Long? = null,
    publicModel: (SttModelOption) -> SpeechModel,
): SpeechModelResolution {
    // A tag the policy cannot normalize stops resolution before any model is examined.
    val normalized = SttRecommendationPolicy.normalizeLanguageTag(language)
        ?: return SpeechModelResolution.Unavailable(SpeechModelResolutionReason.INVALID_LANGUAGE)
    val known = models.filter { SttRecommendationPolicy.supportsLanguage(it.languages, normalized) }
    if (known.isEmpty()) {
        return SpeechModelResolution.Unavailable(SpeechModelResolutionReason.LANGUAGE_NOT_SUPPORTED)
    }

    val primary =
        known.best(normalized, device, allowRiskyModels, maximumDownloadBytes, mode)
    if (primary != null) return SpeechModelResolution.Resolved(publicModel(primary), mode, normalized)
    val requestedModels = known.filter { it.supportsMode(mode) }
    val ready = requestedModels.filter { it.engineReadiness == SttEngineReadiness.READY }
    val eligible = ready.filter { it.isEligible(allowRiskyModels) }
    // The checks follow the order in which the filters narrow the list, so the earliest empty
    // stage names the reason. If mode, readiness and eligibility all leave models, the download
    // ceiling is taken as the cause.
    val reason = when {
        requestedModels.isEmpty() -> SpeechModelResolutionReason.NO_STREAMING_MODEL_FOR_LANGUAGE
        ready.isEmpty() -> SpeechModelResolutionReason.ENGINE_UNAVAILABLE
        eligible.isEmpty() -> SpeechModelResolutionReason.DEVICE_NOT_ELIGIBLE
        else -> SpeechModelResolutionReason.DOWNLOAD_LIMIT_EXCEEDED
    }

    // Batch is retried only for live requests, and the reason from the failed live attempt travels
    // with the Fallback.
    if (mode == SpeechTranscriptionMode.LIVE && fallbackToBatch) {
        known.best(normalized, device, allowRiskyModels, maximumDownloadBytes, SpeechTranscriptionMode.BATCH)
            ?.let { return SpeechModelResolution.Fallback(publicModel(it), SpeechTranscriptionMode.BATCH, normalized, reason) }
    }
    return SpeechModelResolution.Unavailable(reason)
}

private fun List<SttModelOption>.best(
    normalized: String,
    device: SttDeviceCapabilityProfile?,
    allowRiskyModels: Boolean,
    maximumDownloadBytes: Long?,
    requested: SpeechTranscriptionMode,
): SttModelOption? {
    // Mode and size are filtered before the policy sees any candidates, so it only ranks models
    // that already fit the ceiling.
    val fittingCandidates = filter { it.supportsMode(requested) && it.withinLimit(maximumDownloadBytes) }
        .map { it.toRecommendationCandidate() }
    val id = SttRecommendationPolicy.recommendedModelId(
        candidates = fittingCandidates,
        localeLanguage = normalized,
        deviceProfile = device,
        requireStreaming = requested == SpeechTranscriptionMode.LIVE,
        allowRiskyModels = allowRiskyModels,
    )
    // Return the caller's exact option, including every catalog-specific field.
    return firstOrNull { it.id == id }
}

/**
 * Batch requests accept every model, while live requests reject only models whose execution mode
 * is BATCH.
 */
private fun SttModelOption.supportsMode(requested: SpeechTranscriptionMode): Boolean =
    requested == SpeechTranscriptionMode.BATCH || executionMode != SttExecutionMode.BATCH

private fun SttModelOption.isEligible(allowRiskyModels: Boolean): Boolean =
    eligibility.status == SttModelEligibilityStatus.ELIGIBLE ||
        allowRiskyModels && eligibility.status == SttModelEligibilityStatus.ELIGIBLE_WITH_RISK

/**
 * A model with no expected size counts as Long.MAX_VALUE, so it passes only when no ceiling is
 * set. With a ceiling of 500000000, a model of 600000000 bytes is dropped.
 */
private fun SttModelOption.withinLimit(maximumDownloadBytes: Long?): Boolean =
    maximumDownloadBytes == null || (requirement.expectedDownloadBytes ?: Long.MAX_VALUE) <= maximumDownloadBytes
