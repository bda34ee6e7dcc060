/*
 * Describes one downloadable model choice for the Parakeet ONNX engine and checks it when it is
 * built, so an instance that exists has passed validation. A model is declared in one of two
 * shapes, chosen by family: four fixed encoder/decoder/joiner/tokens fields, or an explicit list
 * of artifacts that is checked against the kinds that family requires. allArtifacts turns either
 * shape into one list and appends the additional files, so callers only need to handle a single
 * form. Because this is a data class, copy() calls the constructor again, so a copied option is
 * validated again by the init block.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttExecutionMode

data class ParakeetLocalModelOption(
    val id: String,
    val displayName: String,
    val preset: ParakeetLocalPreset,
    val engineId: String,
    val version: String,
    /**
     * Optional — defaults to `""`. Families that use the transducer artifact
     * fields must supply non-blank URLs and file names; the `init` block
     * rejects blank ones when the option is constructed.
     */
    val encoderUrl: String = "",
    val decoderUrl: String = "",
    val joinerUrl: String = "",
    val tokensUrl: String = "",
    val encoderFileName: String = "",
    val decoderFileName: String = "",
    val joinerFileName: String = "",
    val tokensFileName: String = "",
    /** Total download size in bytes; must be greater than zero when set. */
    val expectedSizeBytes: Long? = null,
    /**
     * Optional per-artifact sizes for the encoder/decoder/joiner/tokens artifacts.
     * Must be greater than zero when set.
     */
    val encoderSizeBytes: Long? = null,
    val decoderSizeBytes: Long? = null,
    val joinerSizeBytes: Long? = null,
    val tokensSizeBytes: Long? = null,
    /**
     * Combined SHA-256 value; also the default for [encoderSha256].
     */
    val sha256: String? = null,
    /**
     * Per-file SHA-256 values for the encoder, decoder, joiner and tokens
     * artifacts. When set they must be 64-character hex digests.
     */
    val encoderSha256: String? = sha256,
    val decoderSha256: String? = null,
    val joinerSha256: String? = null,
    val tokensSha256: String? = null,
    /**
     * Optional language hint for multilingual models.
     */
    val languageHint: String? = null,
    /**
     * Extra model files, exposed as [ParakeetArtifactKind.AUXILIARY] artifacts through [allArtifacts].
     */
    val additionalFiles: List<ParakeetAdditionalFile> = emptyList(),
    /** Model family. Decides which artifact fields are used and validated. */
    val family: ParakeetModelFamily = ParakeetModelFamily.TRANSDUCER,
    /**
     * Artifact graph for families that don't use the encoder/decoder/joiner/tokens fields above.
     * Must be empty for families that do use those fields.
     */
    val artifacts: List<ParakeetModelArtifact> = emptyList(),
    /**
     * Language codes this model supports.
     */
    val languages: Set<String> = emptySet(),
) {
    /**
     * Every failed check throws IllegalArgumentException from require, so an invalid option is
     * never returned. Checks run in order and the first one that fails supplies the message.
     */
    init {
        require(id.isNotBlank()) { "id must not be blank" }
        require(displayName.isNotBlank()) { "displayName must not be blank" }
        require(engineId.isNotBlank()) { "engineId must not be blank" }
        require(version.isNotBlank()) { "version must not be blank" }

        // Which branch runs depends only on the family flag. The other shape's fields are not
        // checked here, so in this branch a non-empty additionalFiles list is still allowed, and
        // URL fields left at their blank defaults pass in the else branch.
        if (family.usesTransducerArtifactFields) {
            // All four transducer artifact URLs and file names are required,
            // and the separate artifact list must stay empty.
            require(
                listOf(encoderUrl, decoderUrl, joinerUrl, tokensUrl).all { it.isNotBlank() },
            ) { "model artifact URLs must not be blank" }
            require(
                listOf(encoderFileName, decoderFileName, joinerFileName, tokensFileName).all { it.isNotBlank() },
            ) { "model artifact file names must not be blank" }
            require(artifacts.isEmpty()) {
                "transducer models declare their artifacts through the encoder/decoder/joiner/tokens fields"
            }
        } else {
            // Graph families must declare every required artifact kind.
            val kinds = artifacts.map { it.kind }.toSet()
            // For example, a QWEN3_ASR option declaring ENCODER, DECODER and TOKENIZER but no
            // CONV_FRONTEND fails the containsAll check. Extra kinds beyond the required set are
            // accepted.
            val required = requiredArtifactKinds(family)
            require(kinds.containsAll(required)) {
                "$family models require artifacts of kinds $required but only got $kinds"
            }
            // Duplicates are found by comparing sizes. With ids ["encoder", "encoder"] the set has
            // size 1 and the list has size 2, so construction fails.
            require(artifacts.map { it.id }.toSet().size == artifacts.size) { "artifact ids must be unique" }
        }
        // A size of zero is rejected the same way as a negative one. Null means the size is
        // unknown and is not checked.
        require(expectedSizeBytes == null || expectedSizeBytes > 0) {
            "expectedSizeBytes must be greater than zero"
        }
        require(
            listOf(encoderSizeBytes, decoderSizeBytes, joinerSizeBytes, tokensSizeBytes).all {
                it == null || it > 0
            },
        ) {
            "per-artifact sizes must be greater than zero"
        }
        // The combined sha256 is checked together with the per-file hashes. When encoderSha256 is
        // left at its default it holds the same value as sha256, so one bad value fails this check
        // once.
        require(
            listOf(sha256, encoderSha256, decoderSha256, joinerSha256, tokensSha256).all {
                it == null || it.isSha256Hex()
            },
        ) {
            "artifact SHA-256 values must contain 64 hexadecimal characters"
        }
    }

    /**
     * `true` unless the execution mode of [family] ([ParakeetModelFamily.executionMode])
     * is [SttExecutionMode.BATCH].
     */
    val supportsStreaming: Boolean
        get() = family.executionMode != SttExecutionMode.BATCH

    /**
     * Normalised artifact graph. For families using the transducer fields the
     * four `*Url` fields are translated into a four-element list
     * (encoder / decoder / joiner / tokens); for other families
     * [artifacts] is used as-is. [additionalFiles] are appended as auxiliary artifacts.
     */
    val allArtifacts: List<ParakeetModelArtifact>
        get() {
            // This getter builds a new list on every access rather than caching one, so the result
            // always matches the current field values.
            val base =
                if (family.usesTransducerArtifactFields) {
                    // The order is fixed as encoder, decoder, joiner, tokens, and the ids come
                    // from the companion constants. These artifacts never set minSizeBytes.
                    listOf(
                        ParakeetModelArtifact(
                            ENCODER_ARTIFACT_ID,
                            ParakeetArtifactKind.ENCODER,
                            encoderUrl,
                            encoderFileName,
                            encoderSizeBytes,
                            sha256 = encoderSha256,
                        ),
                        ParakeetModelArtifact(
                            DECODER_ARTIFACT_ID,
                            ParakeetArtifactKind.DECODER,
                            decoderUrl,
                            decoderFileName,
                            decoderSizeBytes,
                            sha256 = decoderSha256,
                        ),
                        ParakeetModelArtifact(
                            JOINER_ARTIFACT_ID,
                            ParakeetArtifactKind.JOINER,
                            joinerUrl,
                            joinerFileName,
                            joinerSizeBytes,
                            sha256 = joinerSha256,
                        ),
                        ParakeetModelArtifact(
                            TOKENS_ARTIFACT_ID,
                            ParakeetArtifactKind.TOKENS,
                            tokensUrl,
                            tokensFileName,
                            tokensSizeBytes,
                            sha256 = tokensSha256,
                        ),
                    )
                } else {
                    // The declared list is used without any reordering, so its order is the order
                    // declared.
                    artifacts
                }
            // Additional files ride along as AUXILIARY artifacts; the id is the file name.
            val aux =
                additionalFiles.map { file ->
                    ParakeetModelArtifact(
                        id = file.fileName,
                        kind = ParakeetArtifactKind.AUXILIARY,
                        url = file.url,
                        fileName = file.fileName,
                        expectedSizeBytes = file.expectedSizeBytes,
                        minSizeBytes = file.minSizeBytes,
                        sha256 = file.sha256,
                    )
                }
            // Auxiliary artifacts always come after the base artifacts. Their ids are file names
            // and are not part of the uniqueness check in init.
            return base + aux
        }

    companion object {
        // Artifact ids.
        const val ENCODER_ARTIFACT_ID = "encoder"
        const val DECODER_ARTIFACT_ID = "decoder"
        const val JOINER_ARTIFACT_ID = "joiner"
        const val TOKENS_ARTIFACT_ID = "tokens"

        /**
         * This constant matches the CONV_FRONTEND kind that the QWEN3_ASR family requires. Nothing
         * in this class uses it.
         */
        const val CONV_FRONTEND_ARTIFACT_ID = "conv_frontend"

        /**
         * Artifact kinds that a model of the given family must declare.
         */
        private fun requiredArtifactKinds(family: ParakeetModelFamily): Set<ParakeetArtifactKind> = when (family) {
            // The when has no else branch, so adding a family means adding it here, or the code
            // stops compiling. TRANSDUCER is listed here, but its required kinds only matter when
            // the family flag routes it to the graph branch.
            ParakeetModelFamily.TRANSDUCER, ParakeetModelFamily.NEMOTRON_STREAMING ->
                setOf(ParakeetArtifactKind.ENCODER, ParakeetArtifactKind.DECODER, ParakeetArtifactKind.JOINER, ParakeetArtifactKind.TOKENS)
            // This family needs TOKENIZER, not TOKENS, so an artifact list that reuses the
            // transducer kinds fails validation.
            ParakeetModelFamily.QWEN3_ASR ->
                setOf(ParakeetArtifactKind.CONV_FRONTEND, ParakeetArtifactKind.ENCODER, ParakeetArtifactKind.DECODER, ParakeetArtifactKind.TOKENIZER)
        }
    }
}
