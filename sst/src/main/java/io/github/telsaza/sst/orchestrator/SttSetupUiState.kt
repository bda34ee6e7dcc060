package io.github.telsaza.sst.orchestrator

/** Immutable snapshot of model setup for rendering. */
data class SttSetupUiState(
    val phase: SttSetupPhase = SttSetupPhase.IDLE,
    /** Preparation progress, or null when unknown. */
    val progressFraction: Float? = null,
    /** User-facing status message. */
    val message: String? = null,
    /** Reported bytes downloaded/processed, when available. */
    val bytesDownloaded: Long? = null,
    /** Reported total bytes, when available. */
    val totalBytes: Long? = null,
    /** Identifier of the artifact being prepared, when available. */
    val artifactId: String? = null,
)
