/*
 * Event sink that silently discards every diagnostic event it receives.
 */
package io.github.telsaza.sst.orchestrator

object NoOpSttEventSink : SttEventSink {
  override fun emit(event: SttDiagnosticEvent) = Unit
}
