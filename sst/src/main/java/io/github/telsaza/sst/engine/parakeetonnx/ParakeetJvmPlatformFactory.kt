/*
 * Loads the ONNX Runtime and sherpa-onnx JNI shared libraries into the JVM by trying three
 * strategies in order: copy bundled classpath resources into a native directory and load them by
 * absolute path, load by name through java.library.path, then scan workspace directories near the
 * working directory. ensureLoaded is the single entry point, and each strategy's failure is
 * captured instead of thrown so the next one can run. The loaded flag short-circuits later calls
 * after any success. If every route fails, a single exception carries all collected errors and the
 * directories that were searched.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Ensures the ONNX Runtime and sherpa-onnx JNI native libraries are loaded on the JVM before instantiating Parakeet.
 * Bundled resources are copied into a native library directory and loaded from there; otherwise the system
 * library path and local workspace directories are tried.
 */
internal object ParakeetJvmPlatformFactory {

    /**
     * Set only after a strategy succeeds, so a failed call leaves it false and the next call
     * retries every strategy.
     */
    private var loaded = false
    @Volatile
    internal var loadedJniLibrary: File? = null
        /**
         * Written only by loadFromClasspathResources, so it stays null when the libraries came
         * from the system path or the workspace scan.
         */
        private set

    fun ensureLoaded() {
        if (loaded) return

        // Prefer the natives bundled as classpath resources.
        val classpathLoadError = runCatching { loadFromClasspathResources() }.exceptionOrNull()
        if (classpathLoadError == null) {
            loaded = true
            return
        }

        // onnxruntime is loaded before the JNI wrapper, which depends on it; if the first call
        // throws, the second never runs.
        val systemLoadError = runCatching {
            System.loadLibrary("onnxruntime")
            System.loadLibrary("sherpa-onnx-jni")
        }.exceptionOrNull()

        if (systemLoadError == null) {
            loaded = true
            return
        }

        // Every returned file exists; for example, two workspace directories that each hold both
        // libraries yield four files, split two and two below.
        val candidates = locateNativeLibraries()
        val onnxCandidates = candidates.filter { it.name.contains("onnxruntime") }
        val jniCandidates = candidates.filter { it.name.contains("sherpa-onnx-jni") }

        val fallbackErrors = mutableListOf<String>()
        // Try loading ONNX candidates in order until one succeeds
        for (f in onnxCandidates) {
            val res = runCatching {
                System.load(f.absolutePath)
                f.absolutePath
            }
            // A successful ONNX load only stops this loop; it is not required, because the JNI
            // result below alone decides success.
            if (res.isSuccess) {
                break
            } else {
                fallbackErrors.add("Failed to load ONNX candidate ${f.name}: ${res.exceptionOrNull()?.message}")
            }
        }

        // Try loading JNI candidates in order until one succeeds
        var loadedJniFile: String? = null
        for (f in jniCandidates) {
            val res = runCatching {
                System.load(f.absolutePath)
                f.absolutePath
            }
            if (res.isSuccess) {
                loadedJniFile = res.getOrNull()
                break
            } else {
                fallbackErrors.add("Failed to load JNI candidate ${f.name}: ${res.exceptionOrNull()?.message}")
            }
        }

        // Success depends only on the JNI library, so the state counts as loaded even if every
        // ONNX candidate failed.
        if (loadedJniFile != null) {
            loaded = true
            return
        }

        val details = buildString {
            appendLine("Parakeet ONNX native libraries failed to load.")
            appendLine("Make sure the following shared libraries are installed or placed in the library path:")
            appendLine("- macOS: libonnxruntime.dylib, libsherpa-onnx-jni.dylib")
            appendLine("- Windows: onnxruntime.dll, sherpa-onnx-jni.dll")
            appendLine("- Linux: libonnxruntime.so, libsherpa-onnx-jni.so")
            appendLine("Attempted searches in:")
            // One line per distinct directory that held a candidate file; searched directories
            // without a match are not listed.
            candidates.distinctBy { it.parent }.forEach {
                appendLine("- ${it.parent}")
            }
            appendLine("java.library.path=${System.getProperty("java.library.path")}")
            appendLine("System load error: ${systemLoadError.message}")
            appendLine("Classpath resource load error: ${classpathLoadError.message}")
            if (fallbackErrors.isNotEmpty()) {
                appendLine("Fallback search errors:")
                fallbackErrors.forEach { appendLine("  $it") }
            }
        }
        // systemLoadError becomes the cause, while the classpath and fallback errors appear only
        // in the message text.
        throw IllegalStateException(details, systemLoadError)
    }

    private fun loadFromClasspathResources() {
        val osName = System.getProperty("os.name").orEmpty().lowercase()
        // Matching is by substring of the lowercased os.name, so any name containing "win" selects
        // DLLs, and anything that is neither mac nor win gets .so names.
        val (libOnnxName, libJniName) = when {
            osName.contains("mac") -> "libonnxruntime.dylib" to "libsherpa-onnx-jni.dylib"
            osName.contains("win") -> "onnxruntime.dll" to "sherpa-onnx-jni.dll"
            else -> "libonnxruntime.so" to "libsherpa-onnx-jni.so"
        }

        val nativeDir = nativeLibraryDirectory()
        // Each name is resolved first as an absolute resource on this class, then through the
        // class loader without the leading slash.
        val (onnxFile, jniFile) = syncBundledNativeLibraries(
            nativeDir,
            arrayOf(libOnnxName, libJniName)
        ) { fileName ->
            ParakeetJvmPlatformFactory::class.java.getResourceAsStream("/$fileName")
                ?: ParakeetJvmPlatformFactory::class.java.classLoader?.getResourceAsStream(fileName)
        }

        // Load dependencies first, then the JNI wrapper.
        System.load(onnxFile.absolutePath)
        System.load(jniFile.absolutePath)
        loadedJniLibrary = jniFile
    }

    /**
     * Prefers the first absolute java.library.path entry inside the user's home, so copied
     * libraries land where System.loadLibrary could also find them; otherwise macOS uses
     * ~/Library/Java/Extensions and other systems get a temporary directory.
     */
    private fun nativeLibraryDirectory(): File {
        val userHome = System.getProperty("user.home")?.let(::File)
        val userLibraryPath = System.getProperty("java.library.path")
            ?.split(File.pathSeparator)
            ?.filter { it.isNotBlank() }
            ?.map(::File)
            ?.firstOrNull { dir -> dir.isAbsolute && (userHome?.let { dir.startsWith(it) } == true) }

        if (userLibraryPath != null) {
            return userLibraryPath
        }

        val osName = System.getProperty("os.name").orEmpty().lowercase()
        val isMac = osName.contains("mac")
        return if (isMac && userHome != null) {
            File(userHome, "Library/Java/Extensions")
        } else {
            // Each call that reaches this branch creates a new directory, marked for deletion when
            // the JVM exits.
            Files.createTempDirectory("kryhvoice_stt_natives").toFile()
                .also { dir -> Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() }) }
        }
    }

    /** Searches up to six directories upward from the working directory and returns any native libs found. */
    private fun locateNativeLibraries(): List<File> {
        val workingDir = File(System.getProperty("user.dir") ?: ".").absoluteFile
        // The working directory plus up to five ancestors; the sequence ends early at the
        // filesystem root, where parentFile is null.
        val searchRoots = generateSequence(workingDir) { it.parentFile }.take(6).toList()
        val candidateNames = listOf(
            "libsherpa-onnx-jni.dylib",
            "libsherpa-onnx-jni.so",
            "sherpa-onnx-jni.dll",
            "libonnxruntime.dylib",
            "libonnxruntime.so",
            "onnxruntime.dll"
        )

        val searchDirs = searchRoots.flatMap { root ->
            val moduleRoot = File(root, "library/engines/parakeet-onnx/runtime")
            listOf(
                File(moduleRoot, "native/build"),
                File(moduleRoot, "native/macos-arm64"),
                File(moduleRoot, "native/macos-x64"),
                File(moduleRoot, "native/windows-x64"),
                File(moduleRoot, "native/linux-x64"),
                File(moduleRoot, "src/jvmMain/resources"),
                File(moduleRoot, "build")
            )
        }.filter { it.exists() }

        // Files keep the order of the search roots, so libraries nearer the working directory are
        // tried first.
        return searchDirs.flatMap { dir ->
            candidateNames.map { File(dir, it) }
        }.filter { it.exists() }
    }
}

/*
 * Installs named native libraries from resources into a directory, rewriting only files whose
 * SHA-256 differs from the resource. Each missing or stale target is copied to a temporary file
 * and then atomically moved into place. All target files are returned in input order.
 */
internal fun syncBundledNativeLibraries(
    directory: File,
    names: Array<String>,
    openResource: (String) -> InputStream?
): List<File> {
    fun openRequired(name: String) =
        openResource(name) ?: error("$name is not bundled")
    // Hashing every resource first makes a missing one fail before the directory is created.
    val expected = names.map { name -> openRequired(name).use(::sha256) }
    check(directory.isDirectory || directory.mkdirs()) { "Cannot create $directory" }
    return names.mapIndexed { index, name ->
        val target = File(directory, name)
        val presentAndValid = target.isFile &&
            target.inputStream().use(::sha256).contentEquals(expected[index])
        if (!presentAndValid) {
            // A temporary file in the same directory lets the atomic move stay on one file store.
            val temporary = Files.createTempFile(directory.toPath(), name, ".part").toFile()
            try {
                openRequired(name).use { input -> temporary.outputStream().use(input::copyTo) }
                temporary.setExecutable(true, false)
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } finally {
                // This deletes only leftovers, because after a successful move this path no longer
                // exists.
                temporary.delete()
            }
        }
        target
    }
}

private fun sha256(input: InputStream): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest()
}
