/*
 * Pairs the detected backend set with string properties describing how detection went.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend

internal data class DesktopSttRuntimeAcceleratorProfile(
    val availableBackends: Set<SttInferenceBackend>,
    val properties: Map<String, String>
)
