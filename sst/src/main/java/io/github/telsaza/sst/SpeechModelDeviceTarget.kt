/*
 * Names the device class a speech model targets; SpeechModel defaults to UNKNOWN.
 */
package io.github.telsaza.sst

enum class SpeechModelDeviceTarget {
    MOBILE,
    DESKTOP,
    UNIVERSAL,
    UNKNOWN,
}
