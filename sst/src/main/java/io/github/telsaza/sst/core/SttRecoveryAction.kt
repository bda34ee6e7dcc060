/*
 * Enumerates the recovery steps that model or runtime logic can offer a user when something fails.
 */
package io.github.telsaza.sst.core

/** User-facing recovery actions surfaced by model/runtime logic. */
@Deprecated("Unused; scheduled for removal in the next major version.", level = DeprecationLevel.WARNING)
enum class SttRecoveryAction {
    RETRY_DOWNLOAD,
    RETRY_INSTALL,
    RESELECT_MODEL,
    FALLBACK_PREVIOUS_MODEL,
    REPAIR_INSTALL,
    CONTACT_SUPPORT
}
