/*
 * One capture device as listed to callers: the id used to select it and its display name.
 */
package io.github.telsaza.sst.audio.capture

public data class SttInputDevice(
    val id: String,
    val name: String,
)
