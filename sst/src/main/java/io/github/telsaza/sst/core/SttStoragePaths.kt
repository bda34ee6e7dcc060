/*
 * Chooses the default directory for model downloads: the per-user data directory from appdirs, or
 * a dot folder under the user's home when that lookup throws or returns blank.
 */
package io.github.telsaza.sst.core

import ca.gosyer.appdirs.AppDirs
import okio.Path
import okio.Path.Companion.toPath

/**
 * Resolves app-owned storage paths for the STT runtime.
 *
 * The implementation delegates to appdirs for the per-user data directory.
 */
object SttStoragePaths {
    /**
     * Returns a best-effort writable default path for model downloads.
     * Falls back to a folder in the user's home directory.
     */
    fun defaultDownloadDirectory(): Path {
        // runCatching turns any lookup exception into null, so the home fallback is used.
        val dataDir = runCatching {
            AppDirs {
                appName = "kryh-voice"
            }.getUserDataDir(false)
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }

        // If user.home is unset, the path becomes relative to the working directory.
        return dataDir?.toPath()
            ?: "${System.getProperty("user.home") ?: "."}/.kryh-voice".toPath()
    }
}
