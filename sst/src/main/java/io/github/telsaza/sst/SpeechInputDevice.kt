/*
 * An input device with an id and a name, both of which must be non-blank when it is constructed.
 */
package io.github.telsaza.sst

data class SpeechInputDevice(
    val id: String,
    val name: String,
) {
    init {
        require(id.isNotBlank()) { "Speech input device id must not be blank" }
        require(name.isNotBlank()) { "Speech input device name must not be blank" }
    }
}
