/*
 * Judges whether a contextual transcript looks too short for its audio and chooses between it and
 * a greedy transcript. assess compares the word count against total duration and against voiced
 * duration, where voiced duration is measured by per-frame RMS energy. It returns the first rule
 * that fires. select then weighs the two texts by word count, character length and presence of a
 * hotword.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import kotlin.math.sqrt

object ParakeetContextualDecodingGuard {
    data class Assessment(
        val suspicious: Boolean,
        val reason: String?,
        val wordCount: Int,
        val audioDurationMs: Long,
        val voicedDurationMs: Long,
    )

    data class Selection(
        val text: String,
        val usedGreedyFallback: Boolean,
    )

    fun assess(
        contextualText: String,
        samples: FloatArray,
        sampleRateHz: Int = 16_000,
    ): Assessment {
        val wordCount = countWords(contextualText)
        /**
         * Duration is whole milliseconds, truncated: 24000 samples at 16 kHz give 1500 ms. A
         * non-positive rate gives 0 instead of dividing by zero.
         */
        val audioDurationMs = if (sampleRateHz > 0) {
            samples.size.toLong() * 1_000L / sampleRateHz.toLong()
        } else {
            0L
        }
        val voicedDurationMs = voicedDurationMs(samples, sampleRateHz)

        /**
         * Conditions are checked in order, and only the first matching reason is reported.
         */
        val reason = when {
            contextualText.isBlank() && voicedDurationMs >= MinimumSpeechForEmptyRetryMs ->
                "contextual_empty_with_speech"

            wordCount <= 1 &&
                audioDurationMs >= MinimumDurationForSingleWordRetryMs &&
                voicedDurationMs >= MinimumSpeechForSingleWordRetryMs ->
                "contextual_single_word_for_speech"

            // One word is expected per 900 ms of audio, so 4500 ms needs 5 words and 4 is flagged.
            // Below 900 ms this rule cannot fire, because the floor is 1 and wordCount must exceed
            // 0.
            wordCount > 0 &&
                wordCount < (audioDurationMs / SlowAudioMillisPerWord).toInt().coerceAtLeast(1) ->
                "contextual_too_short_for_audio_duration"

            // This is the same check against voiced time at 1200 ms per word, applied only once at
            // least 1200 ms is voiced. For example, 3600 ms voiced needs 3 words.
            voicedDurationMs >= SlowSpeechMillisPerWord &&
                wordCount < (voicedDurationMs / SlowSpeechMillisPerWord).toInt().coerceAtLeast(1) ->
                "contextual_too_short_for_voiced_audio"

            else -> null
        }

        return Assessment(
            suspicious = reason != null,
            reason = reason,
            wordCount = wordCount,
            audioDurationMs = audioDurationMs,
            voicedDurationMs = voicedDurationMs,
        )
    }

    fun select(
        contextualText: String,
        greedyText: String,
        hotwords: List<String> = emptyList(),
    ): Selection {
        // A blank greedy text always keeps the contextual one, even when that is blank too.
        if (greedyText.isBlank()) return Selection(contextualText, usedGreedyFallback = false)
        if (contextualText.isBlank()) return Selection(greedyText, usedGreedyFallback = true)

        val contextualWords = countWords(contextualText)
        val greedyWords = countWords(greedyText)
        val contextualContainsHotword = hotwords.any { hotword ->
            val pattern = Regex("""(?iu)(?<![\p{L}\p{N}])${Regex.escape(hotword)}(?![\p{L}\p{N}])""")
            pattern.containsMatchIn(contextualText)
        }
        // Contextual text containing a hotword wins if it keeps about 80% of greedy's words, with
        // one word of slack, and 80% of its characters. Against 10 greedy words it needs at least
        // 7.
        val localizedVocabularyImprovement = contextualContainsHotword &&
            (contextualWords + 1) * 5 >= greedyWords * 4 &&
            contextualText.trim().length * 5 >= greedyText.trim().length * 4
        if (localizedVocabularyImprovement) {
            return Selection(contextualText, usedGreedyFallback = false)
        }
        // Otherwise greedy wins if it has more words or is over 1.25 times the length, in integer
        // math. Against 40 contextual characters, greedy needs 51 or more.
        val greedyRecoveredContent = greedyWords > contextualWords ||
            greedyText.trim().length > contextualText.trim().length * 5 / 4
        return if (greedyRecoveredContent) {
            Selection(greedyText, usedGreedyFallback = true)
        } else {
            Selection(contextualText, usedGreedyFallback = false)
        }
    }

    fun normalizeHotwords(values: List<String>): List<String> =
        normalizeParakeetHotwords(values)

    internal fun countWords(text: String): Int =
        WordRegex.findAll(text).count()

    private fun voicedDurationMs(samples: FloatArray, sampleRateHz: Int): Long {
        if (samples.isEmpty() || sampleRateHz <= 0) return 0L
        // At 16 kHz a frame is 320 samples. The floor of 1 stops a very low rate from producing
        // empty frames and an endless loop.
        val frameSamples = (sampleRateHz * FrameMillis / 1_000).coerceAtLeast(1)
        var voicedFrames = 0L
        var start = 0
        while (start < samples.size) {
            val end = minOf(start + frameSamples, samples.size)
            var sumSquares = 0.0
            for (index in start until end) {
                val sample = samples[index].toDouble()
                sumSquares += sample * sample
            }
            // The final frame may be shorter. It is averaged over its own length but still counted
            // as a full 20 ms.
            val rms = sqrt(sumSquares / (end - start).coerceAtLeast(1))
            if (rms >= SpeechRmsThreshold) voicedFrames += 1L
            start = end
        }
        return voicedFrames * FrameMillis.toLong()
    }

    private const val FrameMillis = 20
    private const val SpeechRmsThreshold = 0.006
    private const val MinimumSpeechForEmptyRetryMs = 120L
    private const val MinimumDurationForSingleWordRetryMs = 1_500L
    private const val MinimumSpeechForSingleWordRetryMs = 350L
    private const val SlowAudioMillisPerWord = 900L
    private const val SlowSpeechMillisPerWord = 1_200L
    /**
     * Words are runs of letters or digits, optionally joined by an apostrophe, curly apostrophe,
     * dot or hyphen, so don't, 3.5 and e-mail each count once.
     */
    private val WordRegex = Regex("""[\p{L}\p{N}]+(?:['’.-][\p{L}\p{N}]+)*""")
}
