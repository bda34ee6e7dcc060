/*
 * Builds the default orchestrator for an engine: the platform's capture and input-device adapters,
 * the given configuration, and diagnostic events handed to a callback.
 */
package io.github.telsaza.sst.orchestrator

internal fun createDefaultSttOrchestrator(
    config: SttOrchestratorConfig,
    engine: SttEnginePort,
    onDiagnosticEvent: (SttDiagnosticEvent) -> Unit,
): SttOrchestrator = DefaultSttOrchestrator(
    adapters = createSttPlatformAdapters(),
    engine = engine,
    config = config,
    eventSink = object : SttEventSink {
        override fun emit(event: SttDiagnosticEvent) = onDiagnosticEvent(event)
    },
)
