/*
 * Keeps running totals of accepted transcripts and their durations, and turns them into
 * SttSessionStats. When resuming from stored stats, call hydrate before accept, since hydrate
 * overwrites all three counters.
 */
package io.github.telsaza.sst.core

/** Platform-neutral accounting for the audio actually accepted by an adapter. */
class SttSessionStatsAccumulator {
    /** Number of clips accepted. */
    var count: Int = 0
        private set

    /** Sum of words across accepted clips. */
    var words: Int = 0
        private set

    /** Sum of clip durations measured in seconds. */
    var seconds: Int = 0
        private set

    /**
     * Hydrates persisted counters.
     *
     * @param totalSeconds optional cumulative seconds snapshot. When omitted,
     * it is inferred from the stored average and count.
     */
    fun hydrate(
        stats: SttSessionStats,
        totalSeconds: Int = stats.averageDurationSeconds * stats.transcriptionCount
    ) {
        count = stats.transcriptionCount
        words = stats.wordsTranscribed
        // Without totalSeconds, the seconds value is rebuilt from the integer average, so a stored
        // total of 10 s over 3 clips (average 3) comes back as 9.
        seconds = totalSeconds
    }

    /** Counts [text] and returns its word count. */
    fun accept(text: String, durationSeconds: Int): Int {
        val wordCount = sttTranscriptionWordCount(text)
        // Count grows by one for every call, even when the text yields zero words.
        count += 1
        words += wordCount
        seconds += durationSeconds
        return wordCount
    }

    /** Derives the averaged stats envelope. */
    fun stats(): SttSessionStats = SttSessionStats(
        transcriptionCount = count,
        wordsTranscribed = words,
        averageDurationSeconds = if (count > 0) seconds / count else 0
    )
}

/** Counts the whitespace-separated words of a transcript. */
fun sttTranscriptionWordCount(text: String): Int =
    text.split(Regex("\\s+")).count { it.isNotBlank() }
