package io.github.telsaza.sst.admission

/**
 * Converts bytes to whole mebibytes, truncating any remainder.
 */
internal fun Long.toMb(): Long = this / (1024L * 1024L)
