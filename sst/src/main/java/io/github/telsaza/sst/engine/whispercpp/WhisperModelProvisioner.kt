/*
 * Contract for making a whisper.cpp model file available locally while reporting progress.
 */
package io.github.telsaza.sst.engine.whispercpp

import okio.Path

/**
 * Ensures a whisper.cpp model is available locally, reporting setup progress.
 */
public interface WhisperModelProvisioner {
    /**
     * On success, the Result carries the local model file path.
     */
    public suspend fun ensureAvailable(
        option: WhisperLocalModelOption,
        onProgress: suspend (WhisperLocalSetupEvent) -> Unit,
    ): Result<Path>
}
