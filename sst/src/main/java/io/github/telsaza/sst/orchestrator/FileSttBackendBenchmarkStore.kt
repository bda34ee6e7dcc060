/*
 * Caches one benchmark result per device, engine, model, version and backend as a single
 * pipe-delimited UTF-8 line in its own file under the given directory. putBenchmark writes the
 * eight fields in a fixed order, and getBenchmark splits them back in that same order, so the two
 * must change together. Both methods swallow every failure: a read error yields null, and a write
 * error is dropped.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend
import okio.FileSystem
import okio.Path

class FileSttBackendBenchmarkStore(
    private val directory: Path,
    private val fileSystem: FileSystem = PlatformSttOrchestratorFileSystem.default,
) : SttBackendBenchmarkStore, SttBackendBenchmarkRecorder {
  override suspend fun getBenchmark(
      deviceFingerprint: String,
      engineId: String,
      modelId: String,
      version: String,
      backend: SttInferenceBackend,
  ): SttBenchmarkResult? =
      runCatching {
            val path = pathFor(deviceFingerprint, engineId, modelId, version, backend)
            if (!fileSystem.exists(path)) return@runCatching null
            // The limit of 8 keeps any extra pipes inside the last field, and the writer replaces
            // pipes in failureReason so that a record splits into exactly eight fields.
            val fields = fileSystem.read(path) { readUtf8() }.split('|', limit = 8)
            if (fields.size < 8) return@runCatching null
            SttBenchmarkResult(
                backend = backend,
                latencyMs = fields[0].toLongOrNull() ?: return@runCatching null,
                realtimeFactor = fields[1].toDoubleOrNull() ?: return@runCatching null,
                peakMemoryBytes = fields[2].toLongOrNull()?.takeIf { it >= 0L },
                stable = fields[3].toBooleanStrictOrNull() ?: return@runCatching null,
                approved = fields[4].toBooleanStrictOrNull() ?: return@runCatching null,
                failureReason = fields[5].takeIf { it.isNotBlank() },
                measuredAtEpochMs = fields[6].toLongOrNull() ?: 0L,
                appSchemaVersion = fields[7].toIntOrNull() ?: 1,
            )
          }
          .getOrNull()

  override suspend fun putBenchmark(
      deviceFingerprint: String,
      engineId: String,
      modelId: String,
      version: String,
      result: SttBenchmarkResult,
  ) {
    runCatching {
      // The directory is created on every write, so the first put into a fresh directory succeeds.
      fileSystem.createDirectories(directory)
      val path = pathFor(deviceFingerprint, engineId, modelId, version, result.backend)
      val payload =
          listOf(
                  result.latencyMs.toString(),
                  result.realtimeFactor.toString(),
                  (result.peakMemoryBytes ?: -1L).toString(),
                  result.stable.toString(),
                  result.approved.toString(),
                  result.failureReason.orEmpty().replace('\n', ' ').replace('|', ' '),
                  result.measuredAtEpochMs.toString(),
                  result.appSchemaVersion.toString(),
              )
              .joinToString("|")
      // With mustCreate false, an existing entry for the same key is overwritten.
      fileSystem.write(path, mustCreate = false) { writeUtf8(payload) }
    }
  }

  private fun pathFor(
      deviceFingerprint: String,
      engineId: String,
      modelId: String,
      version: String,
      backend: SttInferenceBackend,
  ): Path {
    // Each key part is sanitized, then the parts are joined by a double underscore; for example,
    // "a b", "e", "m", "1.0" and CPU give "a_b__e__m__1.0__CPU.cache".
    val name =
        listOf(deviceFingerprint, engineId, modelId, version, backend.name)
            .joinToString("__") { it.sanitizeFileName() }
    return directory / "$name.cache"
  }
}
