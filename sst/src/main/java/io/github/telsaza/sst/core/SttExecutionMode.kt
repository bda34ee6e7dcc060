/*
 * Serializable execution modes: batch, streaming, or BOTH for supporting either.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
enum class SttExecutionMode {
    BATCH,

    STREAMING,

    BOTH,
}
