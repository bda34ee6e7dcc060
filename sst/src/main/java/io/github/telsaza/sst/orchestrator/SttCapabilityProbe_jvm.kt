/*
 * Builds a capability profile for the desktop JVM from several sources: heap figures from the
 * Runtime, physical memory from the operating system bean, accelerator backends from the desktop
 * probe, and free space on the model storage volume. The public probe runs on the default
 * dispatcher and calls the helpers below. Physical memory readings that cannot be obtained come
 * back as null, and desktopAvailableRamBytes merges them into a single RAM estimate.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.core.SttModelStorage
import java.io.File
import java.lang.management.ManagementFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun probeSttDeviceCapabilities(): SttDeviceCapabilityProfile = withContext(Dispatchers.Default) {
    val runtime = Runtime.getRuntime()
    val maxHeap = runtime.maxMemory().coerceAtLeast(0L)
    // Headroom is the heap ceiling minus what is in use (total minus free). With max 4096 MiB,
    // total 1024 and free 256, 768 MiB are in use and 3328 MiB remain.
    val currentHeapFree = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())).coerceAtLeast(0L)
    val runtimeAccelerators = DesktopSttRuntimeAcceleratorProbe.probe()
    val freeSystemMemory = getFreePhysicalSystemMemory()
    val totalSystemMemory = getTotalPhysicalSystemMemory()
    val availableRamBytes = desktopAvailableRamBytes(
        totalPhysical = totalSystemMemory,
        freePhysical = freeSystemMemory,
        freeHeap = currentHeapFree,
    )
    // Both heap megabyte fields come from the same max heap value, truncated by integer division.
    SttDeviceCapabilityProfile(
        platform = SttPlatformKind.JVM,
        deviceFingerprint = "${System.getProperty("os.name")}-${System.getProperty("os.arch")}",
        supportedAbis = listOfNotNull(System.getProperty("os.arch")),
        runtimeAccelerators = runtimeAccelerators.availableBackends.map { it.name }.toSet(),
        deviceProperties = runtimeAccelerators.properties,
        memoryClassMb = (maxHeap / (1024L * 1024L)).toInt(),
        largeMemoryClassMb = (maxHeap / (1024L * 1024L)).toInt(),
        availableRamBytes = availableRamBytes,
        availableHeapBytes = currentHeapFree,
        maxHeapBytes = maxHeap,
        freeStorageBytes = runCatching {
            // The storage directory may not exist yet, so free space is read from its nearest
            // existing ancestor; any failure leaves the figure null.
            existingAncestor(SttModelStorage.directory().toFile())?.usableSpace
        }.getOrNull(),
        localeLanguage = Locale.getDefault().language,
    )
}

// Each bean method is tried on its own; the second name is only used when the first yields nothing.
private fun getFreePhysicalSystemMemory(): Long? {
    val osBean = ManagementFactory.getOperatingSystemMXBean()
    // A missing method, an access failure or a non-Long result all become null, so the next method
    // name can be tried.
    return runCatching {
        val method = osBean.javaClass.getMethod("getFreePhysicalMemorySize")
        method.isAccessible = true
        method.invoke(osBean) as Long
    }.getOrNull() ?: runCatching {
        val method = osBean.javaClass.getMethod("getFreeMemorySize")
        method.isAccessible = true
        method.invoke(osBean) as Long
    }.getOrNull()
}

/**
 * Uses the same two-step reflective lookup as the free-memory reader, for total physical memory;
 * it yields null when neither name succeeds.
 */
private fun getTotalPhysicalSystemMemory(): Long? {
    val osBean = ManagementFactory.getOperatingSystemMXBean()
    return runCatching {
        val method = osBean.javaClass.getMethod("getTotalPhysicalMemorySize")
        method.isAccessible = true
        method.invoke(osBean) as Long
    }.getOrNull() ?: runCatching {
        val method = osBean.javaClass.getMethod("getTotalMemorySize")
        method.isAccessible = true
        method.invoke(osBean) as Long
    }.getOrNull()
}

fun existingAncestor(file: File): File? {
    // Walks from the absolute path up through its parents and returns null only when not even the
    // root exists.
    return generateSequence(file.absoluteFile) { it.parentFile }
        .firstOrNull { it.exists() }
}

fun desktopAvailableRamBytes(
    totalPhysical: Long?,
    freePhysical: Long?,
    freeHeap: Long,
): Long {
    // Without a total, the free physical figure is used, falling back to free heap headroom.
    if (totalPhysical == null) {
        return freePhysical ?: freeHeap
    }

    val freeOrHalfTotal = freePhysical ?: (totalPhysical / 2)
    // On machines with at least 4 GiB, assume at least half of physical memory is usable.
    return if (totalPhysical >= 4L * 1024L * 1024L * 1024L) {
        // With 8 GiB total and 1 GiB free this yields 4 GiB. With 2 GiB total and 1.5 GiB free it
        // yields 1.5 GiB. With 2 GiB total and no free figure it yields 1 GiB.
        freeOrHalfTotal.coerceAtLeast(totalPhysical / 2)
    } else {
        freeOrHalfTotal
    }
}
