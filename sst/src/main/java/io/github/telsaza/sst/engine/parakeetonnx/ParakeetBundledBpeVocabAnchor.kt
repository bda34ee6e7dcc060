package io.github.telsaza.sst.engine.parakeetonnx

/**
 * Anchor class whose only reason to exist is to give
 * [ensureBundledParakeetBpeVocab] a stable classloader namespace under which
 * `getResourceAsStream` resolves the bundled `bpe.vocab` file. Kept internal
 * so consumers cannot reference it directly.
 */
internal object ParakeetBundledBpeVocabAnchor
