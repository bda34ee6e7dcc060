/*
 * Holds the validated download settings for one extra model file, and the init block rejects
 * invalid values at construction.
 */
package io.github.telsaza.sst.engine.parakeetonnx

/** Describes an additional file fetched from [url] and stored as [fileName]. */
data class ParakeetAdditionalFile(
    val url: String,
    val fileName: String,
    val expectedSizeBytes: Long,
    val minSizeBytes: Long = 8L * 1024 * 1024,
    val sha256: String? = null,
) {
    init {
        require(url.isNotBlank()) { "url must not be blank" }
        require(fileName.isNotBlank()) { "fileName must not be blank" }
        require(expectedSizeBytes > 0) { "expectedSizeBytes must be greater than zero" }
        // The default minimum is 8 MiB, which is 8,388,608 bytes.
        require(minSizeBytes > 0) { "minSizeBytes must be greater than zero" }
        // A null sha256 leaves the hash unchecked, and any other value must pass isSha256Hex.
        require(sha256 == null || sha256.isSha256Hex()) { "sha256 must contain 64 hexadecimal characters" }
    }
}
