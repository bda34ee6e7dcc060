/*
 * Forwards refreshing and selecting input devices to the DefaultSpeechToText owner.
 */
package io.github.telsaza.sst

internal class DefaultSpeechInputController(
    private val owner: DefaultSpeechToText,
) : SpeechInputController {
    override suspend fun refresh(): SpeechOutcome<List<SpeechInputDevice>> = owner.refreshInputDevices()

    override suspend fun select(deviceId: String): SpeechOutcome<Unit> = owner.selectInputDevice(deviceId)

    override suspend fun useSystemDefault(): SpeechOutcome<Unit> {
        // The system default is chosen by passing the id "default" through the ordinary selection
        // path, not through a separate call.
        return owner.selectInputDevice("default")
    }
}
