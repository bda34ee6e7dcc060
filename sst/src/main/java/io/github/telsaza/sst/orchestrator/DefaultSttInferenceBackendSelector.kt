/*
 * Picks an inference backend from a model's declared capabilities and the stored benchmarks. An
 * explicit request is taken as it is. Otherwise each declared backend, CPU last, must be declared
 * for the platform, available at runtime when it requires a ready runtime, and have its required
 * artifacts; then it is taken when its policy always allows it, or when a stored benchmark for this
 * device and model approved it.
 * When no other backend qualifies the result is CPU, with every rejected candidate listed.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttBackendValidationPolicy
import io.github.telsaza.sst.core.SttInferenceBackend

class DefaultSttInferenceBackendSelector(
    private val benchmarkStore: SttBackendBenchmarkStore = EmptySttBackendBenchmarkStore,
) : SttInferenceBackendSelector {
    override suspend fun select(request: SttBackendSelectionRequest): SttBackendSelectionResult? {
        if (request.requestedBackend != SttInferenceBackend.AUTO) {
            return SttBackendSelectionResult(
                backend = request.requestedBackend,
                source = SttBackendSelectionSource.EXPLICIT,
                reason = "${request.requestedBackend} requested explicitly",
            )
        }
        val platform = request.platform.toInferencePlatform()
        val rejected = mutableListOf<SttBackendCandidateRejection>()
        // sortedBy is stable, so the declared order is kept with CPU moved to the end.
        for (candidate in request.normalizedCapabilities().sortedBy { it.backend == SttInferenceBackend.CPU }) {
            val backend = candidate.backend
            val missingArtifacts = candidate.requiredArtifactIds - request.availableArtifactIds
            val rejection = when {
                candidate.platforms.isNotEmpty() && platform !in candidate.platforms ->
                    "$backend is not declared for $platform"
                candidate.requiredRuntimeReady && backend !in request.runtimeAvailableBackends ->
                    "$backend runtime is not available"
                missingArtifacts.isNotEmpty() -> "$backend needs missing artifacts: ${missingArtifacts.joinToString()}"
                backend == SttInferenceBackend.CPU ->
                    return request.cpuFallback(SttBackendSelectionSource.FALLBACK, "CPU fallback", rejected)
                candidate.validationPolicy == SttBackendValidationPolicy.ALWAYS_ALLOWED ->
                    return SttBackendSelectionResult(backend, SttBackendSelectionSource.AUTO, "$backend is always allowed", rejected)
                else -> {
                    val benchmark = benchmarkStore.getBenchmark(
                        deviceFingerprint = request.deviceFingerprint,
                        engineId = request.engineId,
                        modelId = request.modelId,
                        version = request.version,
                        backend = backend,
                    )
                    if (benchmark?.approved == true) {
                        return SttBackendSelectionResult(
                            backend,
                            SttBackendSelectionSource.BENCHMARK,
                            "$backend approved by benchmark (${benchmark.latencyMs} ms)",
                            rejected,
                        )
                    }
                    "$backend has no approved benchmark on this device"
                }
            }
            rejected += SttBackendCandidateRejection(backend, rejection)
        }
        return request.cpuFallback(SttBackendSelectionSource.FALLBACK, "CPU fallback: no other backend qualified", rejected)
    }
}
