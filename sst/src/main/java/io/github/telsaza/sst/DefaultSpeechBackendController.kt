/*
 * Adapts the backend-controller interface onto a DefaultSpeechToText owner, forwarding capability
 * listing and benchmarking so that all backend state stays inside the owner.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

internal class DefaultSpeechBackendController(
    private val owner: DefaultSpeechToText,
) : SpeechBackendController {
    override fun list(modelId: String): List<SpeechBackendCapability> = owner.backendCapabilities(modelId)

    override suspend fun benchmark(
        sampleAudioPath: String,
        backend: SttInferenceBackend,
    ): SpeechOutcome<SpeechBenchmarkResult> = owner.benchmark(sampleAudioPath, backend)
}
