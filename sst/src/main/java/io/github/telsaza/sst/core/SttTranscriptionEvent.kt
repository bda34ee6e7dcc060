/*
 * Closed set of updates during a transcription, so when-expressions can cover every case:
 * Completed carries the result and Failed carries the error.
 */
package io.github.telsaza.sst.core

sealed interface SttTranscriptionEvent {

    data class Partial(val text: String) : SttTranscriptionEvent

    data class Progress(val fraction: Double?) : SttTranscriptionEvent

    data class Completed(val result: SttTranscriptionResult) : SttTranscriptionEvent

    data class Failed(val error: SttError) : SttTranscriptionEvent
}
