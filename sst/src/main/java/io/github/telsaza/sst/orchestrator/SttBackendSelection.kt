/*
 * Shared helpers for backend selection: guaranteeing a CPU option, building CPU fallback results,
 * mapping platform kinds onto inference platforms, and sanitizing cache file names.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.core.SttBackendValidationPolicy
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability
import io.github.telsaza.sst.core.SttInferencePlatform

/**
 * Appends an always-allowed, user-enabled CPU capability unless one is already present, so
 * selection always has CPU to fall back on; an existing CPU entry is returned as given, even if
 * disabled.
 */
internal fun SttBackendSelectionRequest.normalizedCapabilities():
    List<SttInferenceBackendCapability> =
    if (capabilities.any { it.backend == SttInferenceBackend.CPU }) capabilities
    else
        capabilities +
            SttInferenceBackendCapability(
                backend = SttInferenceBackend.CPU,
                validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED,
                defaultEnabled = true,
            )

/**
 * Builds a result that selects CPU; the request receiver is never read, only the given source,
 * reason and rejections.
 */
internal fun SttBackendSelectionRequest.cpuFallback(
    source: SttBackendSelectionSource,
    reason: String,
    rejectedCandidates: List<SttBackendCandidateRejection>,
): SttBackendSelectionResult =
    SttBackendSelectionResult(
        backend = SttInferenceBackend.CPU,
        source = source,
        reason = reason,
        rejectedCandidates = rejectedCandidates,
    )

internal fun SttPlatformKind.toInferencePlatform(): SttInferencePlatform =
    when (this) {
      SttPlatformKind.ANDROID -> SttInferencePlatform.ANDROID
      SttPlatformKind.IOS -> SttInferencePlatform.IOS
      SttPlatformKind.JVM -> SttInferencePlatform.JVM
      SttPlatformKind.UNKNOWN -> SttInferencePlatform.UNKNOWN
    }

/**
 * Replaces each character other than letters, digits, dot, underscore and hyphen with an
 * underscore, so "model/v1:q" becomes "model_v1_q".
 */
internal fun String.sanitizeFileName(): String = replace(Regex("[^a-zA-Z0-9._-]"), "_")
