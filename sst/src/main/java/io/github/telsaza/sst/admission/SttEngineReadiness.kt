/*
 * Readiness states for an engine; DISABLED is a deliberate block, unlike NOT_IMPLEMENTED.
 */
package io.github.telsaza.sst.admission

enum class SttEngineReadiness {
    READY,
    EXPERIMENTAL,
    NOT_IMPLEMENTED,

    /**
     * Explicitly blocked from eligibility rather than missing an implementation.
     */
    DISABLED,
}
