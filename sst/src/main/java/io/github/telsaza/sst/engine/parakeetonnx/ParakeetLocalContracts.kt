/*
 * Checks for exactly 64 hexadecimal characters, accepting either letter case.
 */
package io.github.telsaza.sst.engine.parakeetonnx

internal fun String.isSha256Hex(): Boolean =
    length == 64 && all { character ->
        character in '0'..'9' || character in 'a'..'f' || character in 'A'..'F'
    }
