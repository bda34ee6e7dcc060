/*
 * Groups resolved model file paths; only encoder and decoder are required, and the others default
 * to null.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import okio.Path

data class ParakeetResolvedPaths(
    val encoder: Path,
    val decoder: Path,
    val joiner: Path? = null,
    val tokens: Path? = null,
    val convFrontend: Path? = null,
    val tokenizerDirectory: Path? = null,
)
