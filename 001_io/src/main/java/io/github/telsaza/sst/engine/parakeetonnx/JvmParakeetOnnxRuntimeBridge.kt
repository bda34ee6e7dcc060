/*
 * Holds the sizes used for Nemotron streaming audio and a helper that normalizes a language hint.
 */
package io.github.telsaza.sst.engine.parakeetonnx

// Bridges to sherpa-onnx, the native ONNX runtime Parakeet uses on JVM.

private const val NemotronFeatureDim: Int = 128
private const val NemotronStreamingFrameMillis: Int = 160
/**
 * 16000 * 160 / 1000 = 2560 samples per frame.
 */
private const val NemotronStreamingFrameSamples: Int =
    16000 * NemotronStreamingFrameMillis / 1000
private const val NemotronLeadPaddingSamples: Int = 16000 / 2
private const val NemotronTailPaddingSamples: Int = 16000

/**
 * Returns null for a null, blank or "auto" hint in any case; otherwise it returns the trimmed
 * hint, so " en " becomes "en".
 */
internal fun nemotronLanguageOption(languageHint: String?): String? {
    val hint = languageHint?.trim().orEmpty()
    return hint.takeIf { it.isNotEmpty() && !hint.equals("auto", ignoreCase = true) }
}
