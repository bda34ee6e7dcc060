/*
 * Value snapshot of the input devices, the selected device id, a refresh flag and an optional
 * error.
 */
package io.github.telsaza.sst

data class SpeechInputState(
    val devices: List<SpeechInputDevice> = emptyList(),
    val selectedDeviceId: String? = null,
    val refreshing: Boolean = false,
    val error: SpeechToTextError? = null,
)
