/*
 * Declares the per-platform engine-port factory, plus an overload that passes a null context.
 */
package io.github.telsaza.sst.orchestrator

// Platform-specific factory; the argument carries an optional platform context.
internal expect fun createSttEnginePort(platformContext: Any?): SttEnginePort

internal fun createSttEnginePort(): SttEnginePort = createSttEnginePort(null)
