package io.github.telsaza.sst.orchestrator

/** User-facing error text. */
data class SttUiError(val message: String)
