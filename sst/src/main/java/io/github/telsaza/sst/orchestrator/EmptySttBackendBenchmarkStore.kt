/*
 * A benchmark store with no data, where every lookup returns null whatever device, engine, model,
 * version or backend is requested.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend

object EmptySttBackendBenchmarkStore : SttBackendBenchmarkStore {
    override suspend fun getBenchmark(
        deviceFingerprint: String,
        engineId: String,
        modelId: String,
        version: String,
        backend: SttInferenceBackend
    ): SttBenchmarkResult? = null
}
