/*
 * Lists the platform kinds admission code can distinguish, including UNKNOWN.
 */
package io.github.telsaza.sst.admission

enum class SttPlatformKind {
    ANDROID,
    JVM,
    IOS,
    UNKNOWN
}
