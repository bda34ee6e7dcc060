/*
 * One file a model needs: its id, role, where it lives, its expected SHA-256 and size, and whether
 * the model cannot run without it.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
data class SttArtifactSpec(
    val id: String,
    val role: SttArtifactRole,
    val uri: String,
    val sha256: String,
    val sizeBytes: Long,
    val required: Boolean,
)

@Serializable
enum class SttArtifactRole {
    MODEL,
    ENCODER,
    DECODER,
    JOINER,
    TOKENS,
    VOCAB,
    CONFIG,
    AUXILIARY,
}

@Serializable
enum class SttArtifactShape {
    SINGLE,
    MULTI_FILE,
}
