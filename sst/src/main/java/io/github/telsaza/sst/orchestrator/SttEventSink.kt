/*
 * Receives diagnostic events; each implementation decides where an emitted event goes.
 */
package io.github.telsaza.sst.orchestrator

interface SttEventSink {
    fun emit(event: SttDiagnosticEvent)
}
