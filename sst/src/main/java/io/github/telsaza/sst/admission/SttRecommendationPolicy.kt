/*
 * Picks one speech-to-text model to recommend from a list of candidates and assigns each candidate
 * a display section. `recommendedModelId` filters candidates by readiness, eligibility, streaming
 * need and language support. It then orders the survivors with a chain of comparators, the last of
 * which is an additive score built from eligibility, language scope, complexity, device fit and
 * runtime state. `sectionFor` relies on the id returned by `recommendedModelId`, so the
 * recommendation must be computed first.
 */
package io.github.telsaza.sst.admission

import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.internal.SttLanguageTags

object SttRecommendationPolicy {
    fun normalizeLanguageTag(language: String?): String? = SttLanguageTags.normalize(language)

    fun supportsLanguage(languages: Set<String>, language: String): Boolean =
        SttLanguageTags.supports(languages, language)

    fun recommendedModelId(
        candidates: List<SttRecommendationCandidate>,
        localeLanguage: String?,
        deviceProfile: SttDeviceCapabilityProfile? = null,
        requireStreaming: Boolean = false,
        requireKnownLanguages: Boolean = false,
        allowRiskyModels: Boolean = true,
        preferBatchModels: Boolean = false,
    ): String? {
        // Null is returned here and also when every candidate is filtered out below.
        if (candidates.isEmpty()) return null
        val normalizedLocale = SttLanguageTags.normalize(localeLanguage)
        // Only a locale whose primary subtag normalizes to "en" prefers English-only models; a
        // null or any other locale prefers multilingual ones.
        val preferredScope = if (normalizedLocale?.substringBefore('-') == "en") {
            SttModelLanguageScope.ENGLISH_ONLY
        } else {
            SttModelLanguageScope.MULTILINGUAL
        }
        return candidates
            .asSequence()
            .filter { it.engineReadiness == SttEngineReadiness.READY }
            .filter { it.eligibility.status != SttModelEligibilityStatus.BLOCKED }
            .filter { allowRiskyModels || it.eligibility.status == SttModelEligibilityStatus.ELIGIBLE }
            .filter { !requireStreaming || it.executionMode != SttExecutionMode.BATCH }
            .filter {
                // A candidate that declares no languages passes unless known languages are
                // required. Declared languages must support the raw locale, and a null locale
                // accepts every candidate.
                if (it.languages.isEmpty()) {
                    !requireKnownLanguages
                } else {
                    localeLanguage == null || SttLanguageTags.supports(it.languages, localeLanguage)
                }
            }
            // Fully eligible first, then streaming/batch preference, locale script match,
            // highest score, and finally a stable tie-break on id.
            .sortedWith(
                compareBy<SttRecommendationCandidate> {
                    // False sorts before true, so ELIGIBLE candidates always precede
                    // ELIGIBLE_WITH_RISK ones, whatever their scores.
                    it.eligibility.status != SttModelEligibilityStatus.ELIGIBLE
                }.thenBy {
                    // Streaming models sort after the others only when `preferBatchModels` is set;
                    // otherwise this key is false for every candidate.
                    preferBatchModels && it.executionMode == SttExecutionMode.STREAMING
                }.thenBy {
                    // For a zh-Hant locale, candidates whose normalized languages lack zh-Hant
                    // sink below those that include it.
                    SttLanguageTags.normalize(localeLanguage) == "zh-Hant" &&
                        !SttLanguageTags.normalized(it.languages).contains("zh-Hant")
                }.thenByDescending {
                    // On equal scores the ids are compared in descending order, so "b" is chosen
                    // over "a".
                    it.recommendationScore(preferredScope, deviceProfile)
                }.thenByDescending { it.id },
            )
            .firstOrNull()
            ?.id
    }

    fun sectionFor(
        candidate: SttRecommendationCandidate,
        recommendedId: String?,
    ): SttModelSection =
        when {
            // Readiness is checked first, so a candidate that is not READY shows as UNAVAILABLE
            // even if its id matches `recommendedId`.
            candidate.engineReadiness != SttEngineReadiness.READY -> SttModelSection.UNAVAILABLE
            // This is checked before eligibility, so a recommended ELIGIBLE_WITH_RISK candidate
            // lands in RECOMMENDED, not RISKY.
            candidate.id == recommendedId -> SttModelSection.RECOMMENDED
            candidate.eligibility.status == SttModelEligibilityStatus.BLOCKED -> SttModelSection.BLOCKED
            candidate.eligibility.status == SttModelEligibilityStatus.ELIGIBLE_WITH_RISK -> SttModelSection.RISKY
            else -> SttModelSection.COMPATIBLE
        }

    /**
     * Sums five independent parts. For example, an ELIGIBLE, MEDIUM, READY model in the preferred
     * scope with no device profile scores 3000 + 500 + 300 + 0 + 250 = 4050. In the sort, the
     * eligibility key already separates the groups, so this score orders candidates within each
     * group.
     */
    internal fun SttRecommendationCandidate.recommendationScore(
        preferredScope: SttModelLanguageScope,
        deviceProfile: SttDeviceCapabilityProfile?,
    ): Int {
        val eligibilityScore =
            when (eligibility.status) {
                SttModelEligibilityStatus.ELIGIBLE -> 3_000
                SttModelEligibilityStatus.ELIGIBLE_WITH_RISK -> 1_000
                SttModelEligibilityStatus.BLOCKED -> -10_000
            }
        val scopeScore =
            when {
                languageScope == preferredScope -> 500
                // A multilingual model outside the preferred scope, which happens when
                // English-only is preferred, still earns half credit.
                languageScope == SttModelLanguageScope.MULTILINGUAL -> 250
                else -> 0
            }
        val qualityScore =
            when (requirement.complexity) {
                SttModelComplexity.LARGE -> 400
                SttModelComplexity.MEDIUM -> 300
                SttModelComplexity.BASE -> 200
                SttModelComplexity.TINY -> 100
                SttModelComplexity.UNKNOWN -> 50
            }
        val deviceScore =
            when (deviceProfile?.platform) {
                // A null profile or an UNKNOWN platform adds nothing, so the ranking then rests on
                // the other parts.
                SttPlatformKind.ANDROID, SttPlatformKind.IOS -> mobileFitScore()
                SttPlatformKind.JVM -> desktopFitScore()
                SttPlatformKind.UNKNOWN, null -> 0
            }
        val runtimeScore =
            when (runtimeState.state) {
                SttModelRuntimeState.READY -> 250
                SttModelRuntimeState.NOT_DOWNLOADED -> 80
                SttModelRuntimeState.DOWNLOADING,
                SttModelRuntimeState.VERIFYING,
                SttModelRuntimeState.ACTIVATING,
                -> 40
                // FAILED is the only negative state, so it ranks below every other state when the
                // remaining parts are equal.
                SttModelRuntimeState.FAILED -> -200
            }
        return eligibilityScore + scopeScore + qualityScore + deviceScore + runtimeScore
    }

    private fun SttRecommendationCandidate.mobileFitScore(): Int {
        val targetScore =
            when (deviceTarget) {
                SttModelDeviceTarget.MOBILE -> 700
                SttModelDeviceTarget.UNIVERSAL -> 250
                SttModelDeviceTarget.UNKNOWN -> 0
                // At -900, a desktop model on mobile can outweigh even the best complexity bonus.
                SttModelDeviceTarget.DESKTOP -> -900
            }
        val complexityScore =
            when (requirement.complexity) {
                SttModelComplexity.TINY -> 450
                SttModelComplexity.BASE -> 400
                SttModelComplexity.MEDIUM -> -250
                SttModelComplexity.LARGE -> -800
                SttModelComplexity.UNKNOWN -> 0
            }
        // One point per 16 MB of required free RAM, capped.
        val ramPenalty = ((requirement.minFreeRamBytes / (1024L * 1024L)) / 16L).coerceAtMost(180L).toInt()
        return targetScore + complexityScore - ramPenalty
    }

    private fun SttRecommendationCandidate.desktopFitScore(): Int {
        val targetScore =
            when (deviceTarget) {
                SttModelDeviceTarget.DESKTOP -> 700
                SttModelDeviceTarget.UNIVERSAL -> 250
                SttModelDeviceTarget.UNKNOWN -> 0
                SttModelDeviceTarget.MOBILE -> -250
            }
        val complexityScore =
            when (requirement.complexity) {
                SttModelComplexity.LARGE -> 500
                SttModelComplexity.MEDIUM -> 450
                SttModelComplexity.BASE -> 250
                SttModelComplexity.TINY -> 100
                SttModelComplexity.UNKNOWN -> 0
            }
        // One point per 64 MB of required free RAM, capped.
        val ramPenalty = ((requirement.minFreeRamBytes / (1024L * 1024L)) / 64L).coerceAtMost(80L).toInt()
        return targetScore + complexityScore - ramPenalty
    }
}
