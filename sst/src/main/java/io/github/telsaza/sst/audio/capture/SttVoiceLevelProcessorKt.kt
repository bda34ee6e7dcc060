/*
 * Provides the helpers the level processor relies on: a soft gate curve, plus binary-search
 * insertion and removal that keep an ascending ArrayList sorted as values arrive and leave.
 */
@file:JvmName("SttVoiceLevelProcessorKt")

package io.github.telsaza.sst.audio.capture

/**
 * Hermite cubic interpolation between two thresholds. Returns `0` for `x <= edge0`,
 * `1` for `x >= edge1`, and a smooth cubic in between — the standard `smoothstep`
 * from HLSL/GLSL, used here as a soft gate. When `edge1 <= edge0` it degrades to
 * a hard step at `edge0`.
 */
internal fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
    if (edge1 <= edge0) return if (x < edge0) 0f else 1f
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    // Example: t = 0.5 gives 0.25·(3 - 1) = 0.5, and t = 0.25 gives about 0.156.
    return t * t * (3f - 2f * t)
}

/**
 * Binary search for the index where [value] would be inserted in this ascending
 * list. When [value] is not present the return is `-(insertionPoint + 1)`,
 * matching `List.binarySearch` semantics; [insertSorted] and [removeSorted]
 * decode it.
 */
private fun List<Float>.sortedIndexOf(value: Float): Int {
    var lo = 0
    var hi = size - 1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        val cmp = this[mid].compareTo(value)
        if (cmp < 0) lo = mid + 1
        else if (cmp > 0) hi = mid - 1
        else return mid
    }
    // Example: searching for 4 in [1, 3, 5] ends with lo = 2 and returns -3, which insertSorted
    // decodes back to position 2.
    return -(lo + 1)
}

internal fun ArrayList<Float>.insertSorted(value: Float) {
    val idx = sortedIndexOf(value)
    val position = if (idx >= 0) idx else -(idx + 1)
    add(position, value)
}

internal fun ArrayList<Float>.removeSorted(value: Float) {
    val idx = sortedIndexOf(value)
    if (idx >= 0) removeAt(idx)
}
