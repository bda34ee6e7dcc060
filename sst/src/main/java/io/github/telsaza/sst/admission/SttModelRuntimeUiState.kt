/*
 * Couples a runtime state with optional progress and status text, and starts as not downloaded.
 */
package io.github.telsaza.sst.admission

data class SttModelRuntimeUiState(
    val state: SttModelRuntimeState = SttModelRuntimeState.NOT_DOWNLOADED,
    val progressFraction: Float? = null,
    val statusText: String? = null
)
