/*
 * Tests the admission rules against hand-built profiles and candidates. The areas covered are
 * device-versus-model capability checks, recommendation ranking and section placement,
 * language-tag handling, and the descriptor validation pipeline. Each case starts from a base
 * profile and uses data-class copy to change one or two fields, so a status flip can be traced to
 * that field. In the recommendation test, the id from recommendedModelId is passed back into
 * sectionFor, so section placement depends on that earlier result. No state is shared between
 * tests except the MB constant.
 */
package io.github.telsaza.sst.admission

import io.github.telsaza.sst.core.SttArtifactRole
import io.github.telsaza.sst.core.SttArtifactShape
import io.github.telsaza.sst.core.SttArtifactSpec
import io.github.telsaza.sst.core.SttCapabilityProfile
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttRuntimeBackend
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * MB is 1,048,576 bytes as a Long, so products like 8_000 * MB are computed in Long and do not
 * overflow Int.
 */
private const val MB = 1024L * 1024L

class AdmissionRulesTest {
    /**
     * Pairs each blocking reason's code with its durability, so one assertion checks order, code
     * and transient-versus-structural together; risk-only reasons are not part of blockingReasons
     * and are checked through reasons instead.
     */
    private fun codes(result: SttModelAdmissionAssessment) = result.blockingReasons.map { it.code to it.durability }

    @Test
    fun `storage, RAM tier and heap rules block or flag risk`() {
        // The assertions below put the storage boundary at 400 MB free, which is 300 MB download
        // plus 100 MB minimum: 400 is eligible and 399 blocks.
        val model = SttModelRequirementProfile(expectedDownloadBytes = 300 * MB, minFreeStorageBytes = 100 * MB)
        val roomy = SttDeviceCapabilityProfile(platform = SttPlatformKind.JVM, freeStorageBytes = 400 * MB, availableRamBytes = 8_000 * MB)
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, SttCapabilityEvaluator.evaluate(roomy, model).status)

        // One megabyte short on storage and 500 MB free RAM give two blocking reasons, storage
        // first, both TRANSIENT.
        val tight = SttCapabilityEvaluator.evaluateAdmission(roomy.copy(freeStorageBytes = 399 * MB, availableRamBytes = 500 * MB), model)
        assertEquals(
            listOf(
                SttModelEligibilityReasonCode.INSUFFICIENT_STORAGE to SttEligibilityDurability.TRANSIENT,
                SttModelEligibilityReasonCode.INSUFFICIENT_RAM to SttEligibilityDurability.TRANSIENT,
            ),
            codes(tight),
        )
        // A loaded model skips the free-RAM check.
        val loaded = SttCapabilityEvaluator.evaluateAdmission(roomy.copy(availableRamBytes = 500 * MB), model, isModelLoaded = true)
        // evaluateAdmission wraps the eligibility result, so its status is read through
        // eligibility rather than directly as with evaluate.
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, loaded.eligibility.status)

        // Against these tiers, 2,000 MB total RAM is below the 4,000 MB minimum and blocks as
        // STRUCTURAL, unlike the transient free-RAM reason above.
        val tiers = model.copy(minTotalRamBytes = 4_000 * MB, recommendedTotalRamBytes = 8_000 * MB)
        assertEquals(
            listOf(SttModelEligibilityReasonCode.INSUFFICIENT_RAM to SttEligibilityDurability.STRUCTURAL),
            codes(SttCapabilityEvaluator.evaluateAdmission(roomy.copy(totalRamBytes = 2_000 * MB), tiers)),
        )
        // 6,000 MB lies between the 4,000 MB minimum and the 8,000 MB recommended tier, so the
        // device is admitted with exactly one risk reason.
        val belowRecommended = SttCapabilityEvaluator.evaluate(roomy.copy(totalRamBytes = 6_000 * MB), tiers)
        assertEquals(SttModelEligibilityStatus.ELIGIBLE_WITH_RISK, belowRecommended.status)
        assertEquals(SttModelEligibilityReasonCode.LOW_RAM_DEVICE_RISK, belowRecommended.reasons.single().code)

        // Heap rules apply off the JVM only: 540 MB required against a 600 MB cap is a risk,
        // against 560 MB it blocks; an UNKNOWN platform always adds a risk.
        val phone = SttDeviceCapabilityProfile(platform = SttPlatformKind.IOS, maxHeapBytes = 600 * MB)
        assertEquals(SttModelEligibilityStatus.ELIGIBLE_WITH_RISK, SttCapabilityEvaluator.evaluate(phone, model).status)
        assertEquals(SttModelEligibilityStatus.BLOCKED, SttCapabilityEvaluator.evaluate(phone.copy(maxHeapBytes = 560 * MB), model).status)
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, SttCapabilityEvaluator.evaluate(phone.copy(platform = SttPlatformKind.JVM), model).status)
        // With every field defaulted, single() shows that UNKNOWN_DEVICE_PROFILE is the only
        // reason, so absent storage and RAM figures raise nothing by themselves.
        val unknown = SttCapabilityEvaluator.evaluate(SttDeviceCapabilityProfile(), model)
        assertEquals(SttModelEligibilityReasonCode.UNKNOWN_DEVICE_PROFILE, unknown.reasons.single().code)
    }

    @Test
    fun `ABI and low-RAM device flag`() {
        // The same low-RAM Android device reporting only arm64-v8a is reused for every ABI and
        // low-RAM case below.
        val arm = SttDeviceCapabilityProfile(platform = SttPlatformKind.ANDROID, supportedAbis = listOf("arm64-v8a"), isLowRamDevice = true)
        // Requiring x86_64 on an arm64-only device yields ABI_UNSUPPORTED as the single reason.
        assertEquals(
            SttModelEligibilityReasonCode.ABI_UNSUPPORTED,
            SttCapabilityEvaluator.evaluate(arm, SttModelRequirementProfile(requiredAbis = setOf("x86_64"))).reasons.single().code,
        )
        // The capitalized ARM64 is expected to match arm64-v8a. MEDIUM complexity on a low-RAM
        // device is only a risk, it blocks when blockOnLowRamDevice is set, and TINY complexity
        // clears it.
        val medium = SttModelRequirementProfile(requiredAbis = setOf("ARM64"), complexity = SttModelComplexity.MEDIUM)
        assertEquals(SttModelEligibilityStatus.ELIGIBLE_WITH_RISK, SttCapabilityEvaluator.evaluate(arm, medium).status)
        assertEquals(SttModelEligibilityStatus.BLOCKED, SttCapabilityEvaluator.evaluate(arm, medium.copy(blockOnLowRamDevice = true)).status)
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, SttCapabilityEvaluator.evaluate(arm, medium.copy(complexity = SttModelComplexity.TINY)).status)
    }

    /**
     * The defaults describe an eligible, ready, multilingual, universal BASE batch model with no
     * declared languages. Eligibility is passed in directly, so the recommendation tests never run
     * the evaluator.
     */
    private fun candidate(
        id: String,
        status: SttModelEligibilityStatus = SttModelEligibilityStatus.ELIGIBLE,
        scope: SttModelLanguageScope = SttModelLanguageScope.MULTILINGUAL,
        complexity: SttModelComplexity = SttModelComplexity.BASE,
        target: SttModelDeviceTarget = SttModelDeviceTarget.UNIVERSAL,
        readiness: SttEngineReadiness = SttEngineReadiness.READY,
        languages: Set<String> = emptySet(),
        mode: SttExecutionMode = SttExecutionMode.BATCH,
    ) = SttRecommendationCandidate(
        id = id,
        languageScope = scope,
        deviceTarget = target,
        requirement = SttModelRequirementProfile(complexity = complexity),
        engineReadiness = readiness,
        runtimeState = SttModelRuntimeUiState(),
        eligibility = SttModelEligibilityResult(status),
        languages = languages,
        executionMode = mode,
    )

    @Test
    fun `recommendation filters, ranks and places candidates in sections`() {
        val desktop = SttDeviceCapabilityProfile(platform = SttPlatformKind.JVM)
        // The four fixtures are risky desktop-targeted large, plain eligible base, blocked, and an
        // eligible model whose engine is DISABLED.
        val large = candidate("large", SttModelEligibilityStatus.ELIGIBLE_WITH_RISK, complexity = SttModelComplexity.LARGE, target = SttModelDeviceTarget.DESKTOP)
        val base = candidate("base")
        val blocked = candidate("blocked", SttModelEligibilityStatus.BLOCKED, complexity = SttModelComplexity.LARGE)
        val notReady = candidate("not-ready", readiness = SttEngineReadiness.DISABLED)
        val all = listOf(large, base, blocked, notReady)
        // A fully eligible model wins over a risky one whatever the score; without risky models
        // allowed, and with nothing eligible, there is no recommendation.
        assertEquals("base", SttRecommendationPolicy.recommendedModelId(all, "de", desktop))
        // With only a risky and a blocked candidate, the risky one is chosen; a blocked candidate
        // is never recommended.
        assertEquals("large", SttRecommendationPolicy.recommendedModelId(listOf(large, blocked), "de", desktop))
        assertEquals(null, SttRecommendationPolicy.recommendedModelId(listOf(large), "de", allowRiskyModels = false))
        // English locales prefer English-only models; a desktop prefers desktop models.
        val english = candidate("english", scope = SttModelLanguageScope.ENGLISH_ONLY, languages = setOf("en"))
        assertEquals("english", SttRecommendationPolicy.recommendedModelId(listOf(base, english), "en-US"))
        assertEquals("base", SttRecommendationPolicy.recommendedModelId(listOf(base, english), "fr"))
        val desktopModel = candidate("desktop", target = SttModelDeviceTarget.DESKTOP)
        assertEquals("desktop", SttRecommendationPolicy.recommendedModelId(listOf(base, desktopModel), null, desktop))
        // Streaming and language requirements.
        val streaming = candidate("streaming", mode = SttExecutionMode.STREAMING, languages = setOf("en"))
        // requireStreaming selects the streaming candidate over base, and preferBatchModels
        // selects base over it.
        assertEquals("streaming", SttRecommendationPolicy.recommendedModelId(listOf(base, streaming), "en", requireStreaming = true))
        assertEquals("base", SttRecommendationPolicy.recommendedModelId(listOf(base, streaming), "en", preferBatchModels = true))
        // requireKnownLanguages drops base because its language set is empty, leaving the
        // streaming candidate that lists en.
        assertEquals("streaming", SttRecommendationPolicy.recommendedModelId(listOf(base, streaming), "en", requireKnownLanguages = true))
        // The candidate declares only en, so a Japanese locale excludes it and the result is null
        // even without any required flag.
        assertEquals(null, SttRecommendationPolicy.recommendedModelId(listOf(streaming), "ja"))

        // This recomputes the first result, base, so the expected sections follow list order:
        // risky large, recommended base, blocked, and unavailable for the disabled engine.
        val recommended = SttRecommendationPolicy.recommendedModelId(all, "de", desktop)
        assertEquals(
            listOf(SttModelSection.RISKY, SttModelSection.RECOMMENDED, SttModelSection.BLOCKED, SttModelSection.UNAVAILABLE),
            all.map { SttRecommendationPolicy.sectionFor(it, recommended) },
        )
        // The desktop candidate is eligible but not the recommended id, so it lands in COMPATIBLE.
        assertEquals(SttModelSection.COMPATIBLE, SttRecommendationPolicy.sectionFor(desktopModel, recommended))
    }

    @Test
    fun `language tags normalize and match by primary language`() {
        // Normalization turns underscores into hyphens, maps zh_TW to the Hant script, fixes
        // subtag case (latn to Latn, rs to RS), maps legacy iw to he, and rejects e1 as null.
        assertEquals("zh-Hant", SttRecommendationPolicy.normalizeLanguageTag("zh_TW"))
        assertEquals("sr-Latn-RS", SttRecommendationPolicy.normalizeLanguageTag("sr_latn_rs"))
        assertEquals("he", SttRecommendationPolicy.normalizeLanguageTag("iw"))
        assertEquals(null, SttRecommendationPolicy.normalizeLanguageTag("e1"))
        // Matching uses the primary language in both directions: en-GB covers en-US, and a bare zh
        // covers zh-TW.
        assertEquals(true, SttRecommendationPolicy.supportsLanguage(setOf("en-GB"), "en-US"))
        assertEquals(true, SttRecommendationPolicy.supportsLanguage(setOf("zh"), "zh-TW"))
        assertEquals(false, SttRecommendationPolicy.supportsLanguage(setOf("de"), "en"))
    }

    @Test
    fun `descriptor pipeline runs every validator and collects every contract issue`() = runTest {
        val capability = SttCapabilityProfile(
            decoderFamily = SttDecoderFamily.SEQ2SEQ,
            executionMode = SttExecutionMode.BATCH,
            supportsWordTimestamps = false,
            supportsLanguageAutoDetect = true,
            requiresVad = false,
            runtimeBackend = SttRuntimeBackend.WHISPER_CPP,
            artifactShape = SttArtifactShape.SINGLE,
            inputSampleRates = listOf(16_000),
            inputChannelModes = listOf("mono"),
            estimatedPeakRamMb = 200,
        )
        // The final true marks the artifact as required, which is what the bad descriptor below
        // turns off.
        val artifact = SttArtifactSpec("model", SttArtifactRole.MODEL, "/m.bin", "", 1L, true)
        val good = SttModelDescriptor("whisper.cpp", "tiny", "1", "Tiny", listOf("en"), capability, listOf(artifact))
        // The pipeline returns one result per validator in list order: the basic validator first,
        // then a lambda that always reports SKIP at the PROFILE stage.
        val pipeline = DefaultSttValidationPipeline(
            listOf(BasicSttDescriptorValidator(), SttValidator { SttValidationResult(SttValidationStage.PROFILE, SttValidationStatus.SKIP) }),
        )
        val device = SttDeviceCapabilityProfile()
        assertEquals(
            listOf(SttValidationStatus.PASS, SttValidationStatus.SKIP),
            pipeline.validate(SttValidationContext(good, device)).map { it.status },
        )
        // A blank engine id counts as empty. Three issues are expected, in this order: empty
        // engine id, empty version, and no required artifact.
        val bad = good.copy(engineId = " ", version = "", artifacts = listOf(artifact.copy(required = false)))
        val contract = pipeline.validate(SttValidationContext(bad, device)).first()
        assertEquals(SttValidationStatus.FAIL, contract.status)
        assertEquals(listOf("ENGINE_ID_EMPTY", "VERSION_EMPTY", "REQUIRED_ARTIFACT_MISSING"), contract.issues.map { it.code })
        // An empty artifact list reports only ARTIFACTS_EMPTY, without also adding
        // REQUIRED_ARTIFACT_MISSING.
        val empty = pipeline.validate(SttValidationContext(good.copy(artifacts = emptyList()), device)).first()
        assertEquals(listOf("ARTIFACTS_EMPTY"), empty.issues.map { it.code })
    }
}
