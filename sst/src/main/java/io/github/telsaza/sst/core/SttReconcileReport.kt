package io.github.telsaza.sst.core

/** Result of reconciling local installed metadata with files on disk. */
@Deprecated("Unused; scheduled for removal in the next major version.", level = DeprecationLevel.WARNING)
data class SttReconcileReport(
    val healthy: Boolean,
    val repaired: Boolean,
    val missingArtifacts: List<String>,
    val hashMismatches: List<String>
)
