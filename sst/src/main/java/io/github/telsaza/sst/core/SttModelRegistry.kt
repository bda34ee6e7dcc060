/*
 * Deprecated lookup contract for model descriptors: list them, optionally by engine, or resolve
 * one by its engine, model and version.
 */
package io.github.telsaza.sst.core

/** @suppress Unused; scheduled for removal in the next major version. */
@Deprecated(
    message = "Unused; scheduled for removal in the next major version.",
    level = DeprecationLevel.WARNING
)
interface SttModelRegistry {
    suspend fun listModels(engineId: String? = null): List<SttModelDescriptor>
    suspend fun resolve(engineId: String, modelId: String, version: String): SttModelDescriptor
}
