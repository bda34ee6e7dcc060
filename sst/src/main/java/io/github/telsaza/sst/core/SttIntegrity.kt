/*
 * Computes and compares SHA-256 digests as lowercase hex, streaming file contents through okio and
 * hashing strings from their UTF-8 bytes.
 */
package io.github.telsaza.sst.core

import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.HashingSink
import okio.Path
import okio.blackholeSink
import okio.buffer

object SttIntegrity {
    suspend fun sha256Hex(
        path: Path,
        fileSystem: FileSystem = PlatformSttCoreFileSystem.default,
    ): String {
        // Stream the file into a discarding sink purely to compute its digest.
        val hashingSink = HashingSink.sha256(blackholeSink())
        // Both use blocks close even if reading throws, and closing the buffered sink flushes it
        // before the hash is read.
        fileSystem.source(path).use { source ->
            hashingSink.buffer().use { sink ->
                sink.writeAll(source)
            }
        }
        return hashingSink.hash.hex()
    }

    /**
     * Ignores surrounding whitespace and letter case, so "AB12\n" matches "ab12".
     */
    fun matchesSha256Hex(
        expectedHex: String,
        actualHex: String,
    ): Boolean = expectedHex.trim().equals(actualHex.trim(), ignoreCase = true)

    fun stableProfileHash(payload: String): String =
        payload
            .encodeUtf8()
            .sha256()
            .hex()
}
