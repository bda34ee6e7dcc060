/*
 * Installs named native libraries from resources into a directory, rewriting only files whose
 * SHA-256 differs from the resource. Each missing or stale target is copied to a temporary file
 * and then atomically moved into place. All target files are returned in input order.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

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
