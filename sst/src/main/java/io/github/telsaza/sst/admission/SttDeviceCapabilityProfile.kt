package io.github.telsaza.sst.admission

/**
 * Device facts used to make model-eligibility decisions.
 *
 * Use [deviceFingerprint] as the capability bucket rather than a raw device identifier.
 */
data class SttDeviceCapabilityProfile(
    val platform: SttPlatformKind = SttPlatformKind.UNKNOWN,
    val deviceFingerprint: String = "unknown",
    val supportedAbis: List<String> = emptyList(),
    val runtimeAccelerators: Set<String> = emptySet(),
    val deviceProperties: Map<String, String> = emptyMap(),
    val memoryClassMb: Int? = null,
    val largeMemoryClassMb: Int? = null,
    val isLowRamDevice: Boolean? = null,
    val totalRamBytes: Long? = null,
    val availableRamBytes: Long? = null,
    val availableHeapBytes: Long? = null,
    val maxHeapBytes: Long? = null,
    val freeStorageBytes: Long? = null,
    val localeLanguage: String? = null,
)
