/*
 * Describes one downloadable model file; construction fails unless id, URL and file name are
 * non-blank, any expected size and the minimum size are positive, and any digest passes
 * isSha256Hex.
 */
package io.github.telsaza.sst.engine.parakeetonnx

/**
 * One independently fetched model artifact.
 */
data class ParakeetModelArtifact(
    /** Stable identifier within a model bundle (for example `"encoder"`). */
    val id: String,
    /** File role consumed by the engine contract. */
    val kind: ParakeetArtifactKind,
    /** Download URL of the artifact. */
    val url: String,
    /** Local file name of the artifact. */
    val fileName: String,
    /** Expected byte size, if known. */
    val expectedSizeBytes: Long? = null,
    /** Minimum accepted size in bytes. */
    val minSizeBytes: Long = 1,
    /** Optional SHA-256 hex digest for artifact verification. */
    val sha256: String? = null
) {
    /**
     * Each require throws IllegalArgumentException with the shown message, and the first failing
     * check wins.
     */
    init {
        require(id.isNotBlank()) { "id must not be blank" }
        require(url.isNotBlank()) { "url must not be blank" }
        require(fileName.isNotBlank()) { "fileName must not be blank" }
        // Zero or negative sizes are refused; null means the size is unknown.
        require(expectedSizeBytes == null || expectedSizeBytes > 0) {
            "expectedSizeBytes must be greater than zero"
        }
        require(minSizeBytes > 0) { "minSizeBytes must be greater than zero" }
        // A null digest passes without calling isSha256Hex.
        require(sha256 == null || sha256.isSha256Hex()) {
            "sha256 must contain 64 hexadecimal characters"
        }
    }
}
