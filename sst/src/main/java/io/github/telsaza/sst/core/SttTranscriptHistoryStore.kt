/*
 * Contract for a transcript history bounded by limit, where each operation returns a list of
 * entries.
 */
package io.github.telsaza.sst.core

interface SttTranscriptHistoryStore {

    val entries: List<String>

    var limit: Int

    fun hydrate(entries: List<String>): List<String>

    fun record(text: String): List<String>

    fun deleteAt(index: Int): List<String>

    fun clear(): List<String>

    fun applyLimit(limit: Int): List<String>
}
