/*
 * Named profile with an optional language hint, text transforms (empty by default) and an optional
 * output sink.
 */
package io.github.telsaza.sst.core

data class SttDictationProfile(
    val id: String,
    val displayName: String,
    val languageHint: String? = null,
    val textTransforms: List<SttTextTransform> = emptyList(),
    val outputSink: SttOutputSink? = null,
)
