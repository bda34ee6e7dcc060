/*
 * Immutable value describing one installed model, compared field by field through the generated
 * data-class equals.
 */
package io.github.telsaza.sst.core

data class SttInstallManifest(
    val engineId: String,
    val modelId: String,
    val version: String,
    val profileHash: String,
    val installedAtEpochMs: Long,
    val active: Boolean,
    val artifactHashes: Map<String, String>,
)
