/*
 * Lists a model's lifecycle stages, from not downloaded through downloading, verifying and
 * activating, to ready or failed.
 */
package io.github.telsaza.sst.admission

enum class SttModelRuntimeState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    VERIFYING,
    ACTIVATING,
    READY,
    FAILED
}
