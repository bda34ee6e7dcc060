/*
 * Places the Parakeet v3 bpe.vocab, packaged as a classpath resource, into a model directory. The
 * anchor object's class performs the lookup, and the absolute resource path resolves from the
 * classpath root. The bytes are streamed into a temporary file, which is then moved over the
 * target, so the target is written in one step.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import java.io.File

/**
 * Path on the module's classpath where the Parakeet TDT v3 `bpe.vocab` ships.
 * Resolved at runtime by [ensureBundledParakeetBpeVocab] and copied into the
 * model directory when that file is otherwise missing.
 */
private const val BUNDLED_BPE_VOCAB_RESOURCE = "/io/github/telsaza/sst/engine/parakeetonnx/parakeet-tdt-0.6b-v3/bpe.vocab"

/**
 * Copy the bundled `bpe.vocab` into [modelDirectoryPath] under the filename
 * `bpe.vocab` so hotword biasing can use it without manual setup.
 *
 * Idempotency:
 *  - If `bpe.vocab` already exists with non-zero length, this is a no-op —
 *    the helper never overwrites a user-provided file.
 *  - When [modelVersion] is not `"v3"` the helper exits early.
 *
 * Failure mode:
 *  - If the bundled resource is missing from the classpath, or the copy
 *    fails, the helper prints a message and returns without throwing.
 *
 * @param modelDirectoryPath canonical model directory. Created if it does
 *   not exist.
 * @param modelVersion active model version id (`"v3"` is the only one handled).
 */
fun ensureBundledParakeetBpeVocab(
    modelDirectoryPath: String,
    modelVersion: String,
) {
    // Only v3 is handled; other versions are silent no-ops.
    if (modelVersion != "v3") return

    // runCatching is inline, so each return inside it leaves the whole function and skips the
    // success message. Any thrown error is only printed by onFailure.
    runCatching {
        val target = File(modelDirectoryPath, "bpe.vocab")
        // A zero-length file counts as missing and gets replaced, while a non-empty one is kept as
        // is.
        if (target.exists() && target.length() > 0) return

        val source = ParakeetBundledBpeVocabAnchor::class.java
            .getResourceAsStream(BUNDLED_BPE_VOCAB_RESOURCE)
        if (source == null) {
            println(
                "[parakeet] bundled bpe.vocab resource not found on classpath " +
                    "($BUNDLED_BPE_VOCAB_RESOURCE); skipping hotword-vocab auto-placement",
            )
            return
        }

        target.parentFile?.mkdirs()
        // Write to a sibling .tmp file first, then rename it into place.
        val tmp = File(target.parentFile ?: File("."), "bpe.vocab.tmp")
        source.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        }
        // renameTo reports failure by returning false rather than by throwing, so the copy
        // fallback has to be triggered explicitly here.
        if (!tmp.renameTo(target)) {
            // Rename failed; fall back to copy+delete.
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        println("[parakeet] auto-placed bundled bpe.vocab for hotword biasing at ${target.absolutePath}")
    }.onFailure { error ->
        println("[parakeet] could not auto-place bundled bpe.vocab: ${error.message}")
    }
}
