/*
 * Enumerates the roles a model artifact file can play.
 */
package io.github.telsaza.sst.engine.parakeetonnx

enum class ParakeetArtifactKind {
    ENCODER, DECODER, JOINER, TOKENS, CONV_FRONTEND, TOKENIZER, AUXILIARY
}
