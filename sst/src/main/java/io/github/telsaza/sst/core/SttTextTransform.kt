/*
 * A pluggable single-method rewrite that takes a transcript string and returns its replacement.
 */
package io.github.telsaza.sst.core

/** Transform hook applied to final transcript text before return. */
interface SttTextTransform {
    fun apply(text: String): String
}
