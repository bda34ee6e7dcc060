/*
 * Guesses which inference backends the host can use from the OS and architecture properties,
 * executables found on PATH and case-insensitive substrings in library-path variables. Each check
 * adds a backend to an ordered set and records a hint in an ordered property map, and both go into
 * the returned profile.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttInferenceBackend
import java.io.File

/**
 * Detects likely runtime accelerator families available on a desktop host.
 */
object DesktopSttRuntimeAcceleratorProbe {

    internal fun probe(): DesktopSttRuntimeAcceleratorProfile {
        val name = System.getProperty("os.name").orEmpty()
        val arch = System.getProperty("os.arch").orEmpty()
        val normalizedName = name.lowercase()

        val properties = linkedMapOf(
            "os.name" to name,
            "os.arch" to arch,
            "java.version" to System.getProperty("java.version").orEmpty()
        )
        // CPU is always present and first; the linked set keeps detection order and ignores
        // repeated additions.
        val backends = linkedSetOf<SttInferenceBackend>(SttInferenceBackend.CPU)

        if (normalizedName.contains("mac")) {
            val appleSilicon = arch.equals("aarch64", ignoreCase = true) ||
                arch.equals("arm64", ignoreCase = true)
            properties["apple.silicon"] = appleSilicon.toString()
            if (appleSilicon) {
                backends += SttInferenceBackend.CORE_ML
            }
            // Metal is added on every macOS host, while Core ML also needs aarch64 or arm64, so
            // os.arch x86_64 gives CPU and METAL with apple.silicon false.
            backends += SttInferenceBackend.METAL
        }

        if (hasExecutableOnPath("nvidia-smi") || hasLibraryPathHint("cuda")) {
            backends += SttInferenceBackend.CUDA
            properties["cuda.hint"] = "true"
        }

        if (hasExecutableOnPath("vulkaninfo") || hasLibraryPathHint("vulkan")) {
            backends += SttInferenceBackend.VULKAN
            properties["vulkan.hint"] = "true"
        }

        // DirectML needs both a Windows OS name and a library-path hint, since no executable is
        // probed for it.
        if (normalizedName.contains("windows") && hasLibraryPathHint("directml")) {
            backends += SttInferenceBackend.DIRECT_ML
            properties["directml.hint"] = "true"
        }

        if (hasExecutableOnPath("rocminfo") || hasExecutableOnPath("rocm-smi") || hasLibraryPathHint("rocm")) {
            backends += SttInferenceBackend.ROCM
            properties["rocm.hint"] = "true"
        }

        if (hasExecutableOnPath("benchmark_app") || hasLibraryPathHint("openvino")) {
            backends += SttInferenceBackend.OPENVINO
            properties["openvino.hint"] = "true"
        }

        return DesktopSttRuntimeAcceleratorProfile(
            availableBackends = backends,
            properties = properties
        )
    }

    private fun hasExecutableOnPath(name: String): Boolean {
        val pathValue = System.getenv("PATH").orEmpty()
        if (pathValue.isBlank()) return false

        // On Windows, both the bare name and the .exe form are tried, so nvidia-smi also matches
        // nvidia-smi.exe.
        val candidates = if (System.getProperty("os.name").orEmpty().contains("Windows", ignoreCase = true)) {
            listOf(name, "$name.exe")
        } else {
            listOf(name)
        }

        val entries = pathValue.split(File.pathSeparatorChar)

        // A failure while checking a file counts as not executable instead of aborting the probe.
        return entries.any { entry ->
            candidates.any { candidate ->
                runCatching { File(entry, candidate).canExecute() }.getOrDefault(false)
            }
        }
    }

    private fun hasLibraryPathHint(needle: String): Boolean {
        val normalizedNeedle = needle.lowercase()
        return listOf(
            "java.library.path",
            "PATH",
            "LD_LIBRARY_PATH",
            "DYLD_LIBRARY_PATH"
        ).any { key ->
            val value = when (key) {
                "java.library.path" -> System.getProperty(key).orEmpty()
                else -> System.getenv(key).orEmpty()
            }
            // The needle is matched as a substring of the whole value, so cuda matches a PATH
            // entry like /opt/CUDA/bin, and an unset variable is treated as empty.
            value.lowercase().contains(normalizedNeedle)
        }
    }
}
