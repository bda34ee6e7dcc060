/*
 * Lists backend capabilities for a model id, and benchmarks a backend, CPU by default, on sample
 * audio.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

interface SpeechBackendController {
    fun list(modelId: String): List<SpeechBackendCapability>
    suspend fun benchmark(
        sampleAudioPath: String,
        backend: SttInferenceBackend = SttInferenceBackend.CPU,
    ): SpeechOutcome<SpeechBenchmarkResult>
}
