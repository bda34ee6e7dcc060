/*
 * Resolves where speech-to-text models are stored: a process-wide override if set, else
 * stt-models/stt under the default download directory.
 */
package io.github.telsaza.sst.core

import okio.Path

object SttModelStorage {
    @Volatile
    private var directoryOverride: Path? = null

    fun defaultDirectory(): Path =
        SttStoragePaths.defaultDownloadDirectory()
            .resolve("stt-models")
            .resolve("stt")

    fun directory(): Path = directoryOverride ?: defaultDirectory()

    // Passing the default directory clears the override.
    fun useDirectory(path: Path?) {
        // Null or the default path stores null, so directory() keeps following the default.
        directoryOverride = path?.takeIf { it != defaultDirectory() }
    }
}
