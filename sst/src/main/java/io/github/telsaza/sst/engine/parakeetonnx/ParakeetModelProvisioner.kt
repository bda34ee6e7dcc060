/*
 * Contract that makes a model option's files available locally, reporting progress through a
 * suspending callback.
 */
package io.github.telsaza.sst.engine.parakeetonnx

interface ParakeetModelProvisioner {
    suspend fun ensureAvailable(
        option: ParakeetLocalModelOption,
        onProgress: suspend (ParakeetLocalSetupEvent) -> Unit
    ): Result<ParakeetResolvedPaths>
}
