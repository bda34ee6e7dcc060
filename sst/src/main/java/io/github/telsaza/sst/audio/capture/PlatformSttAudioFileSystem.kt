/*
 * Exposes Okio's real system FileSystem as the shared default file system.
 */
package io.github.telsaza.sst.audio.capture

import okio.FileSystem

object PlatformSttAudioFileSystem {
    val default: FileSystem = FileSystem.SYSTEM
}
