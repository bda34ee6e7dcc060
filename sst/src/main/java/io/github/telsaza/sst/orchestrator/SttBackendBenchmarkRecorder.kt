/*
 * Write side of the benchmark cache, keyed like the read side, with the result supplying the
 * backend part of the key.
 */
package io.github.telsaza.sst.orchestrator

/** Writable benchmark cache for host applications or tools. */
interface SttBackendBenchmarkRecorder {
  suspend fun putBenchmark(
      deviceFingerprint: String,
      engineId: String,
      modelId: String,
      version: String,
      result: SttBenchmarkResult,
  )
}
