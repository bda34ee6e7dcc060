/*
 * Names the three presets that a WhisperLocalModelOption can carry.
 */
package io.github.telsaza.sst.engine.whispercpp

enum class WhisperLocalPreset {
    FAST,
    BALANCED,
    ACCURATE
}
