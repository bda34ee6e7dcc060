/*
 * Returns absolute paths of the whisper JNI library files that actually exist, checking three
 * platform file names in three subdirectories under each candidate root.
 */
package io.github.telsaza.sst.engine.whispercpp

import java.io.File

// Looks for the whisper JNI library in the runtime module's build and resource
// directories, starting at the working directory and walking up its parents.
internal fun desktopNativeCandidates(): List<String> {
    val cwd = File(System.getProperty("user.dir") ?: ".").absoluteFile
    // take(6) covers the working directory plus at most five parents; the sequence ends sooner at
    // the filesystem root, where parentFile is null.
    val roots = generateSequence(cwd) { it.parentFile }.take(6).toList()
    val fileNames = listOf("libwhisper_jni.dylib", "libwhisper_jni.so", "whisper_jni.dll")

    val dirs = roots.flatMap { root ->
        val base = File(root, "library/engines/whispercpp/runtime")
        listOf(
            File(base, "native/build"),
            File(base, "src/jvmMain/resources"),
            File(base, "build")
        )
    }.filter { it.exists() }

    // Results are ordered nearest root first, then by directory, then dylib, so, dll; distinct
    // drops repeats, and an empty list means no file was found.
    return dirs.flatMap { dir -> fileNames.map { name -> File(dir, name).absolutePath } }
        .filter { File(it).exists() }
        .distinct()
}
