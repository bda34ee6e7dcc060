/*
 * The constants are declared in the order FAST, BALANCED, ACCURATE, which ordinal and values()
 * follow.
 */
package io.github.telsaza.sst.engine.parakeetonnx

/** Speed/accuracy preset used to select a local Parakeet model. */
enum class ParakeetLocalPreset {
    FAST,

    BALANCED,

    ACCURATE
}
