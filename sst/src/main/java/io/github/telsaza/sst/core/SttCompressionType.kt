/*
 * Serializable compression kinds, from none through zip and tar.gz to custom.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
enum class SttCompressionType {
    NONE,
    ZIP,
    TAR_GZ,
    CUSTOM,
}
