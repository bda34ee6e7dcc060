/*
 * Enumerates the sources a speech backend selection can come from.
 */
package io.github.telsaza.sst

enum class SpeechBackendSelectionSource { EXPLICIT, AUTO, BENCHMARK, FALLBACK }
