/*
 * Failure categories an SttError carries, covering catalog, profile and artifact problems,
 * backend, platform and device checks, storage, integrity, install, smoke test and transcription
 * failures; unlike its neighbours, it is not marked Serializable.
 */
package io.github.telsaza.sst.core

// ─── Errors ──────────────────────────────────────────────────────────────────

enum class SttErrorCode {
    CATALOG_SCHEMA_ERROR,
    CAPABILITY_PROFILE_ERROR,
    ARTIFACT_GRAPH_ERROR,
    RUNTIME_BACKEND_UNAVAILABLE,
    PLATFORM_INCOMPATIBLE,
    DEVICE_TIER_INELIGIBLE,
    INSUFFICIENT_STORAGE,
    INTEGRITY_FAILURE,
    INSTALL_TRANSACTION_FAILED,
    PROFILE_SMOKE_TEST_FAILED,
    TRANSCRIPTION_RUNTIME_FAILED,
    UNSUPPORTED_CAPABILITY,
}
