/*
 * Checks that a string is exactly 64 hexadecimal digits, in either case.
 */
package io.github.telsaza.sst.engine.whispercpp

internal fun String.isSha256Hex(): Boolean {
    if (length != 64) return false
    return all { char ->
        char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
    }
}
