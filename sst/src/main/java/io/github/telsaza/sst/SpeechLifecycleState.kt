/*
 * Three lifecycle phases declared in the order open, closing, closed, which their ordinals follow.
 */
package io.github.telsaza.sst

enum class SpeechLifecycleState {
    OPEN,
    CLOSING,
    CLOSED,
}
