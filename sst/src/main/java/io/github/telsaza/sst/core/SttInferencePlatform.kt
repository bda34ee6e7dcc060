/*
 * Serializable enum of platforms; kotlinx.serialization encodes each entry by its name.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
enum class SttInferencePlatform {
    ANDROID,
    IOS,
    JVM,
    UNKNOWN,
}
