/*
 * One timed piece of text in the native transcription result; times are milliseconds from the
 * start of the audio.
 */
package io.github.telsaza.sst.engine.whispercpp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NativeSegment(
    val text: String,
    @SerialName("start_ms") val startMs: Long? = null,
    @SerialName("end_ms") val endMs: Long? = null,
    val confidence: Double? = null,
)
