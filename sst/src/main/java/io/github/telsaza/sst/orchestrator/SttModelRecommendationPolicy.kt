/*
 * Assigns each model option a recommendation section, a single recommended flag and a user-facing
 * reason. Every option is turned into a recommendation candidate, the policy picks one recommended
 * id from the whole set, and then each option is placed in a section against that id. The reason
 * for a recommended model depends on whether the locale's base language is English.
 * languageScopeFor separately sorts a model's language tags into English-only, multilingual or
 * unknown.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttModelLanguageScope
import io.github.telsaza.sst.admission.SttModelRecommendation
import io.github.telsaza.sst.admission.SttModelSection
import io.github.telsaza.sst.admission.SttRecommendationCandidate
import io.github.telsaza.sst.admission.SttRecommendationPolicy

/**
 * Computes the recommendation section and reason for each model.
 */
internal fun applyModelRecommendations(
    models: List<SttModelOption>,
    localeLanguage: String?,
    deviceProfile: SttDeviceCapabilityProfile? = null,
    preferBatchModels: Boolean = false,
): List<SttModelOption> {
    // An empty list is returned as is, so the policy is never asked to choose from zero
    // candidates.
    if (models.isEmpty()) return models
    val candidates = models.map { it.toRecommendationCandidate() }
    // Batch preference is left to the caller.
    val recommendedId = SttRecommendationPolicy.recommendedModelId(
        candidates = candidates,
        localeLanguage = localeLanguage,
        deviceProfile = deviceProfile,
        preferBatchModels = preferBatchModels,
    )
    // The map is built from the same list that is iterated below, so getValue always finds the id;
    // if two models share an id, the later candidate is used for both.
    val byId = candidates.associateBy { it.id }
    val normalizedLocale = SttRecommendationPolicy.normalizeLanguageTag(localeLanguage)
    // A locale such as "en-US" reduces to "en" and selects English-only wording; a null or
    // non-English locale falls back to the multilingual wording.
    val preferredScope = if (normalizedLocale?.substringBefore('-') == "en") {
        SttModelLanguageScope.ENGLISH_ONLY
    } else {
        SttModelLanguageScope.MULTILINGUAL
    }

    return models.map { model ->
        val section = SttRecommendationPolicy.sectionFor(
            candidate = byId.getValue(model.id),
            recommendedId = recommendedId,
        )
        // Risky and blocked models show the detail of their first eligibility reason, or null when
        // there are none; unavailable models show the engine readiness reason.
        val reason = when (section) {
            SttModelSection.RECOMMENDED -> when (preferredScope) {
                SttModelLanguageScope.ENGLISH_ONLY -> "Best supported model for English on this device."
                SttModelLanguageScope.MULTILINGUAL -> "Best supported multilingual model for your device locale."
                else -> null
            }
            SttModelSection.RISKY -> model.eligibility.reasons.firstOrNull()?.detail
            SttModelSection.BLOCKED -> model.eligibility.reasons.firstOrNull()?.detail
            SttModelSection.UNAVAILABLE -> model.engineReadinessReason
            else -> null
        }
        // isRecommended compares ids directly, so it does not depend on which section was chosen.
        model.copy(
            recommendation = SttModelRecommendation(
                isRecommended = model.id == recommendedId,
                section = section,
                reason = reason,
            ),
        )
    }
}

/**
 * Copies only the fields the policy reads into a candidate.
 */
internal fun SttModelOption.toRecommendationCandidate(): SttRecommendationCandidate {
    return SttRecommendationCandidate(
        id = id,
        languageScope = languageScope,
        deviceTarget = deviceTarget,
        requirement = requirement,
        engineReadiness = engineReadiness,
        runtimeState = runtimeState,
        eligibility = eligibility,
        languages = languages,
        executionMode = executionMode,
    )
}

internal fun languageScopeFor(languages: Set<String>): SttModelLanguageScope {
    if (languages.isEmpty()) return SttModelLanguageScope.UNKNOWN
    // Region suffixes are dropped after normalizing, and tags that normalize to null are skipped.
    val normalized = languages
        .mapNotNull(SttRecommendationPolicy::normalizeLanguageTag)
        .map { it.substringBefore('-') }
        .toSet()
    // The scope is English-only only when every usable tag is English: {"en-US", "en-GB"} becomes
    // {"en"}, while {"en", "es"} becomes multilingual. If every tag normalizes to null, the empty
    // set counts as multilingual.
    return if (normalized == setOf("en")) {
        SttModelLanguageScope.ENGLISH_ONLY
    } else {
        SttModelLanguageScope.MULTILINGUAL
    }
}
