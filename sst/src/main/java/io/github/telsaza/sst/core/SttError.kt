/*
 * Error record holding a code, message, recovery action and optional string diagnostics.
 */
package io.github.telsaza.sst.core

data class SttError(
    val code: SttErrorCode,
    val message: String,
    val recoveryAction: String,
    val diagnosticData: Map<String, String> = emptyMap(),
)
