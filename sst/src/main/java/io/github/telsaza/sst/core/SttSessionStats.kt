/*
 * Holds the accumulated transcription counts and derives words per minute and an estimate of hours
 * saved from them. Total recorded time is rebuilt as average duration times count, so any
 * remainder dropped by the integer average stays lost.
 */
package io.github.telsaza.sst.core

/** Counts and averages of accepted transcriptions. */
data class SttSessionStats(
    val transcriptionCount: Int = 0,
    val wordsTranscribed: Int = 0,
    val averageDurationSeconds: Int = 0
) {
    /**
     * Negative fields are clamped to zero, so bad values give a zero total rather than a negative
     * one.
     */
    private fun totalRecordedSeconds(): Int = averageDurationSeconds.coerceAtLeast(0) * transcriptionCount.coerceAtLeast(0)

    /** Spoken-word density calculated from accepted transcript words and average clip length. */
    fun wordsPerMinute(): Int {
        val totalSeconds = totalRecordedSeconds()
        // Example: 300 words over 5 clips averaging 36 s gives 180 s in total, and 300 * 60 / 180
        // = 100 words per minute.
        return if (wordsTranscribed > 0 && totalSeconds > 0) {
            ((wordsTranscribed * 60.0) / totalSeconds).toInt()
        } else {
            0
        }
    }

    /** Conservative estimate against a slow manual typing baseline, not a productivity claim. */
    fun estimatedSavedHours(
        typingWordsPerMinute: Int = 40
    ): Double {
        return if (wordsTranscribed > 0 && typingWordsPerMinute > 0) {
            // At 40 wpm, 300 words take 450 s to type; subtracting 180 s of recording leaves 270
            // s, which is 0.075 hours.
            val estimatedTypingSeconds = (wordsTranscribed * 60.0) / typingWordsPerMinute
            val savedSeconds = estimatedTypingSeconds - totalRecordedSeconds()
            // Clamped so that recording longer than typing would take reports zero rather than
            // negative savings.
            savedSeconds.coerceAtLeast(0.0) / 3_600.0
        } else {
            0.0
        }
    }
}
