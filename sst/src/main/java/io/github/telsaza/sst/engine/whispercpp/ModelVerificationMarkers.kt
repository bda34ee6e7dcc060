/*
 * Decides whether a model file matches an expected SHA-256 and skips the full hash when a marker
 * still fits. matchesSha256 reads the file's metadata and checks the marker with markerMatches.
 * Only on a miss does it hash through SttIntegrity, then it writes the marker on success or
 * deletes it otherwise. Marker I/O errors never propagate: an unreadable marker counts as a miss,
 * and failed writes or deletes are ignored.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttIntegrity
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Checks a local file against an expected SHA-256, reusing a sidecar marker
 * (`<path>.verified`) so large files are not re-hashed.
 *
 * The marker persists the file's byte length, last-modified timestamp, and the recorded SHA-256;
 * it is reused only while all three still match. Otherwise the file is re-hashed, and a failed
 * check deletes the marker.
 */
internal class ModelVerificationMarkers(
    private val fileSystem: FileSystem,
) {
    private fun markerPath(modelPath: Path): Path = "$modelPath.verified".toPath()

    fun invalidate(path: Path) {
        try {
            fileSystem.delete(markerPath(path), mustExist = false)
        } catch (_: Exception) {
            // best-effort; a missing marker is the desired final state
        }
    }

    suspend fun matchesSha256(path: Path, expectedSha256: String): Boolean {
        // Normalizing here means the marker stores and compares one canonical lowercase form,
        // whatever case or spacing callers pass.
        val expected = expectedSha256.trim().lowercase()
        val metadata = try {
            fileSystem.metadata(path)
        } catch (_: Exception) {
            // A missing or unreadable model file is a mismatch, and the marker is left untouched.
            return false
        }
        val size = metadata.size
        val mtime = metadata.lastModifiedAtMillis
        // When the file system reports no size or mtime, the marker cannot be checked, so the file
        // is always re-hashed.
        if (size != null && mtime != null && markerMatches(path, size, mtime, expected)) {
            return true
        }

        val actual = SttIntegrity.sha256Hex(path, fileSystem)
        val ok = SttIntegrity.matchesSha256Hex(expected, actual)
        // A successful hash with unknown size or mtime deletes any existing marker instead of
        // writing one, since there is nothing to key it on.
        if (ok && size != null && mtime != null) {
            writeMarker(path, size, mtime, expected)
        } else {
            invalidate(path)
        }
        return ok
    }

    private fun markerMatches(modelPath: Path, size: Long, mtime: Long, expected: String): Boolean {
        return try {
            val lines = fileSystem.read(markerPath(modelPath)) { readUtf8() }.lines()
            // For size 2048 and mtime 1234, the marker text "v1\n2048\n1234\n<hash>\n" splits into
            // five entries, the last one empty. That is why the check is at least four.
            lines.size >= 4 &&
                lines[0] == "v1" &&
                lines[1] == size.toString() &&
                lines[2] == mtime.toString() &&
                lines[3] == expected
        } catch (_: Exception) {
            false
        }
    }

    private fun writeMarker(modelPath: Path, size: Long, mtime: Long, expected: String) {
        try {
            fileSystem.write(markerPath(modelPath)) {
                writeUtf8("v1\n$size\n$mtime\n$expected\n")
            }
        } catch (_: Exception) {
            // best-effort cache: losing a marker only means the next run re-hashes
        }
    }
}
