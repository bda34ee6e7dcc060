/*
 * Deprecated suspending contract: installing a descriptor yields a manifest or a failure inside
 * Result.
 */
package io.github.telsaza.sst.core

@Deprecated(
    message = "Unused; scheduled for removal in the next major version.",
    level = DeprecationLevel.WARNING,
)
interface SttInstaller {
    suspend fun install(descriptor: SttModelDescriptor): Result<SttInstallManifest>
}
