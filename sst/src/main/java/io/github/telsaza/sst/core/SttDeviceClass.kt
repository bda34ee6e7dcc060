/*
 * Serializable device classes: two mobile tiers, desktop, and UNSPECIFIED when none applies.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

// ─── Device / Platform ───────────────────────────────────────────────────────

@Serializable
enum class SttDeviceClass {
    MOBILE_TIER_A,
    MOBILE_TIER_B,
    DESKTOP,
    UNSPECIFIED,
}
