/*
 * An overload of the engine-port factory that passes no HTTP client factory.
 */
package io.github.telsaza.sst.orchestrator

internal fun createSttEnginePort(): SttEnginePort = createSttEnginePort(null)
