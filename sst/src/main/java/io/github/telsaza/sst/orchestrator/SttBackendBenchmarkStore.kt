/*
 * Read side of the benchmark cache: looks up a result by device, engine, model, version and
 * backend, or returns null.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend

interface SttBackendBenchmarkStore {
  suspend fun getBenchmark(
      deviceFingerprint: String,
      engineId: String,
      modelId: String,
      version: String,
      backend: SttInferenceBackend,
  ): SttBenchmarkResult?
}
