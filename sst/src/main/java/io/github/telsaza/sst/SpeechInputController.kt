/*
 * Suspending calls that list input devices and select one device or the system default.
 */
package io.github.telsaza.sst

interface SpeechInputController {
    suspend fun refresh(): SpeechOutcome<List<SpeechInputDevice>>

    suspend fun select(deviceId: String): SpeechOutcome<Unit>

    suspend fun useSystemDefault(): SpeechOutcome<Unit>
}
