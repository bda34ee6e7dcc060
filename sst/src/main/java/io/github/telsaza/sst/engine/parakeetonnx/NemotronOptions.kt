/*
 * Cleans up caller-supplied hotwords and refuses request options that Nemotron's greedy online
 * decoding cannot use, by throwing before transcription starts.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttTranscriptionRequest
import java.util.Locale

/**
 * Matches any run of whitespace, including tabs, so "a \t b" collapses to "a b".
 */
private val HotwordWhitespaceRegex = Regex("\\s+")

/**
 * Normalises and deduplicates a caller's hotwords: slashes and line breaks become spaces,
 * whitespace runs collapse to one space, empty entries are dropped and duplicates are
 * compared case-insensitively.
 */
fun normalizeParakeetHotwords(values: List<String>): List<String> = values.asSequence()
    .map { raw ->
        raw.replace('/', ' ').replace('\n', ' ').replace('\r', ' ').trim()
            .replace(HotwordWhitespaceRegex, " ")
    }
    .filter { it.isNotEmpty() }
    .distinctBy { it.lowercase(Locale.ROOT) }
    .toList()

/**
 * Rejects hotwords and a beam size, which Nemotron online greedy decoding cannot honor.
 */
internal fun rejectUnsupportedNemotronOptions(request: SttTranscriptionRequest) {
    // The check runs on the normalised list, so entries such as " " or "/" normalise to nothing
    // and do not trigger the error.
    if (normalizeParakeetHotwords(request.hotwords).isNotEmpty()) {
        throw UnsupportedOperationException(
            "Nemotron online decoding currently supports greedy_search only; hotword biasing is unavailable.",
        )
    }
    // Any non-null beamSize is rejected, whatever its value.
    if (request.beamSize != null) {
        throw UnsupportedOperationException(
            "Nemotron online decoding currently supports greedy_search only; beamSize is unavailable.",
        )
    }
}
