/*
 * Supplies the host file system that file-backed stores use by default.
 */
package io.github.telsaza.sst.orchestrator

import okio.FileSystem

object PlatformSttOrchestratorFileSystem {
  val default: FileSystem = FileSystem.SYSTEM
}
