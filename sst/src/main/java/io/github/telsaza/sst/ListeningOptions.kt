/*
 * Holds listening settings. By default the model is prepared before audio capture starts.
 */
package io.github.telsaza.sst

data class ListeningOptions(
    val modelPreparation: ModelPreparationTiming = ModelPreparationTiming.BEFORE_CAPTURE,
)
