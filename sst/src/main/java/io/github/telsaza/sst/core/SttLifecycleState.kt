/*
 * Deprecated sealed set of lifecycle states in which only Acquiring and Failed carry data, so a
 * when over it can be exhaustive without an else branch.
 */
package io.github.telsaza.sst.core

@Deprecated(
    message = "Unused; scheduled for removal in the next major version.",
    level = DeprecationLevel.WARNING,
)
sealed interface SttLifecycleState {
    data object Unresolved : SttLifecycleState

    data object Resolved : SttLifecycleState

    data object PreflightOk : SttLifecycleState

    /**
     * progress is nullable, so any reader must handle a missing value.
     */
    data class Acquiring(
        val progress: Double?,
    ) : SttLifecycleState

    data object Acquired : SttLifecycleState

    data object Verified : SttLifecycleState

    data object Installed : SttLifecycleState

    data object Activated : SttLifecycleState

    data object Ready : SttLifecycleState

    data class Failed(
        val error: SttError,
    ) : SttLifecycleState

    data object Repairing : SttLifecycleState
}
