/*
 * Caches a successful SHA-256 check in a sidecar marker file, so repeated checks skip rehashing
 * while the file's size and modification time stay the same. matchesSha256 reads the marker first;
 * if it is stale or missing, the file is hashed, and the marker is rewritten on a match or deleted
 * on a mismatch. Marker I/O errors are swallowed, so a broken marker only forces a full hash.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttIntegrity
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

internal class ModelVerificationMarkers(private val fileSystem: FileSystem) {
    /**
     * The suffix is appended to the whole path, so "encoder.onnx" gets "encoder.onnx.verified".
     */
    private fun markerPath(path: Path): Path = "$path.verified".toPath()

    fun invalidate(path: Path) {
        try {
            fileSystem.delete(markerPath(path), mustExist = false)
        } catch (e: Exception) {
        }
    }

    suspend fun matchesSha256(path: Path, expectedSha256: String): Boolean {
        // Trimmed and lowercased so the marker's stored hash and the comparison agree regardless
        // of input case.
        val expected = expectedSha256.trim().lowercase()
        val metadata = try {
            fileSystem.metadata(path)
        } catch (e: Exception) {
            return false
        }
        val size = metadata.size
        val mtime = metadata.lastModifiedAtMillis
        // If size or mtime is unknown, the marker is never read or written, so every call
        // rehashes.
        if (size != null && mtime != null && markerMatches(path, size, mtime, expected)) return true
        val actual = SttIntegrity.sha256Hex(path, fileSystem)
        val matches = SttIntegrity.matchesSha256Hex(expected, actual)
        if (matches && size != null && mtime != null) writeMarker(path, size, mtime, expected) else invalidate(path)
        return matches
    }

    private fun markerMatches(path: Path, size: Long, mtime: Long, expected: String): Boolean =
        try {
            val fields = fileSystem.source(markerPath(path)).buffer().use { it.readUtf8() }.lines()
            // The marker holds four lines: "v1", size, mtime and the expected hash, and all four
            // must match.
            fields.size >= 4 && fields[0] == "v1" && fields[1] == size.toString() &&
                fields[2] == mtime.toString() && fields[3] == expected
        } catch (e: Exception) {
            false
        }

    private fun writeMarker(path: Path, size: Long, mtime: Long, expected: String) {
        try {
            // mustCreate = false lets a stale marker be overwritten in place.
            fileSystem.sink(markerPath(path), mustCreate = false).buffer().use {
                it.writeUtf8("v1\n$size\n$mtime\n$expected\n")
            }
        } catch (e: Exception) {
        }
    }
}
