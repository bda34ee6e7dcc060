/*
 * Catalog loading states: not loaded, loading, ready carrying a model count, or failed carrying
 * the error.
 */
package io.github.telsaza.sst

/** Catalog/metadata readiness. */
sealed interface SpeechCatalogState {
    data object NotLoaded : SpeechCatalogState
    data object Loading : SpeechCatalogState
    data class Ready(val modelCount: Int) : SpeechCatalogState
    data class Failed(val error: SpeechToTextError) : SpeechCatalogState
}
