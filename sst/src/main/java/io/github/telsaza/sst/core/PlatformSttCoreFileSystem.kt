/*
 * Exposes Okio's real system FileSystem as the core's default file system.
 */
package io.github.telsaza.sst.core

import okio.FileSystem

object PlatformSttCoreFileSystem {
    val default: FileSystem = FileSystem.SYSTEM
}
