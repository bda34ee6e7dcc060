/*
 * Publishes diagnostic events through a SharedFlow that many collectors can observe.
 */
package io.github.telsaza.sst

import kotlinx.coroutines.flow.SharedFlow

/** Stream of diagnostic events. */
interface SpeechDiagnostics {
    val events: SharedFlow<SpeechDiagnosticEvent>
}
