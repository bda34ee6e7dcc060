/*
 * Lists the supported model families, each carrying its serialized id, whether its bundle uses the
 * transducer artifact fields, and the execution mode it runs in; fromWireId turns a stored id back
 * into a family.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttExecutionMode

/**
 * Model family of a local Parakeet model.
 *
 * [wireId] is the serialized identifier of the family.
 */
enum class ParakeetModelFamily(
    val wireId: String,
    val usesTransducerArtifactFields: Boolean,
    val executionMode: SttExecutionMode
) {
    /** Transducer bundle using the transducer artifact fields. */
    TRANSDUCER(
        wireId = "transducer",
        usesTransducerArtifactFields = true,
        executionMode = SttExecutionMode.BATCH
    ),
    /** Qwen3-ASR bundle, which does not use the transducer artifact fields. */
    QWEN3_ASR(
        wireId = "qwen3_asr",
        usesTransducerArtifactFields = false,
        executionMode = SttExecutionMode.BATCH
    ),
    /** Streaming transducer bundle. */
    NEMOTRON_STREAMING(
        wireId = "nemotron_streaming",
        usesTransducerArtifactFields = true,
        executionMode = SttExecutionMode.STREAMING
    );

    /**
     * Matching is exact and case-sensitive, so "Transducer", null or any unknown string all
     * resolve to TRANSDUCER rather than failing.
     */
    companion object {
        /** Unknown or missing wire ids fall back to [TRANSDUCER]. */
        fun fromWireId(value: String?): ParakeetModelFamily =
            entries.firstOrNull { it.wireId == value } ?: TRANSDUCER
    }
}
