/*
 * Serializable decoder families, with OTHER covering anything outside the named kinds.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
enum class SttDecoderFamily {
    CTC,
    RNNT,
    TDT,
    SEQ2SEQ,
    OTHER,
}
