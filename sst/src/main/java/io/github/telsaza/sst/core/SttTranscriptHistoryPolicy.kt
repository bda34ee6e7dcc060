/*
 * Pure rules for a newest-first history: retain trims new text, puts it first and caps the list at
 * limit, while blank text only re-caps.
 */
package io.github.telsaza.sst.core

internal object SttTranscriptHistoryPolicy {

    fun retain(current: List<String>, newText: String, limit: Int): List<String> {
        val sanitized = newText.trim()
        if (sanitized.isEmpty()) return current.take(limit)
        return (listOf(sanitized) + current).take(limit)
    }

    fun deleteAt(current: List<String>, index: Int): List<String> {
        // An out-of-range index returns the input list itself.
        if (index !in current.indices) return current
        return current.filterIndexed { i, _ -> i != index }
    }
}
