/*
 * Checks a model descriptor against what this engine accepts and returns every problem found, not
 * just the first. validate runs the shared engine, backend and sample-rate checks, then picks one
 * family-specific check from the model family runtime option. Each check appends its messages to
 * the same mutable list it is handed. The object holds only constants, so calls share no state and
 * need no order.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttArtifactRole
import io.github.telsaza.sst.core.SttDecoderFamily
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttRuntimeBackend

object ParakeetOnnxDescriptorRules {
    const val ENGINE_ID: String = "parakeet-onnx"
    const val MODEL_FAMILY_OPTION: String = "parakeet_model_family"
    const val TOKENIZER_DIR_OPTION: String = "qwen3_tokenizer_dir"

    const val FAMILY_TRANSDUCER: String = "transducer"
    const val FAMILY_QWEN3_ASR: String = "qwen3_asr"
    const val FAMILY_NEMOTRON_STREAMING: String = "nemotron_streaming"
    const val NEMOTRON_FEATURE_DIM_OPTION: String = "nemotron_feature_dim"
    const val NEMOTRON_DECODING_METHOD_OPTION: String = "nemotron_decoding_method"

    /**
     * These are the three network artifacts whose URIs must end in .onnx for Qwen3-ASR; they are
     * also folded into the required set below.
     */
    private val QWEN3_ASR_NETWORK_ARTIFACT_IDS: Set<String> = setOf(
        "conv_frontend",
        "encoder",
        "decoder"
    )

    /**
     * Set union keeps insertion order, so missing-artifact reasons list the network artifacts
     * first, then the tokenizer files.
     */
    private val QWEN3_ASR_REQUIRED_ARTIFACT_IDS: Set<String> = QWEN3_ASR_NETWORK_ARTIFACT_IDS + setOf(
        "tokenizer_vocab",
        "tokenizer_merges",
        "tokenizer_config"
    )

    fun validate(descriptor: SttModelDescriptor): ParakeetDescriptorValidation {
        val reasons = mutableListOf<String>()

        // The match ignores case, so an engine id of "Parakeet-ONNX" passes.
        if (!descriptor.engineId.equals(ENGINE_ID, ignoreCase = true)) {
            reasons += "engineId must be '$ENGINE_ID'"
        }

        if (descriptor.capability.runtimeBackend != SttRuntimeBackend.ONNX_RUNTIME) {
            reasons += "runtimeBackend must be ONNX_RUNTIME"
        }

        // Other rates may be listed too; only 16000 must be among them.
        if (16_000 !in descriptor.capability.inputSampleRates) {
            reasons += "inputSampleRates must include 16000Hz"
        }

        // A missing option falls back to the transducer family; present values are matched
        // case-sensitively, so "Transducer" lands in the unknown-family branch.
        when (descriptor.runtimeOptions[MODEL_FAMILY_OPTION] ?: FAMILY_TRANSDUCER) {
            FAMILY_TRANSDUCER -> validateTransducer(descriptor, reasons)
            FAMILY_NEMOTRON_STREAMING -> validateNemotronStreaming(descriptor, reasons)
            FAMILY_QWEN3_ASR -> validateQwen3Asr(descriptor, reasons)
            else -> reasons += "unknown $MODEL_FAMILY_OPTION '${descriptor.runtimeOptions[MODEL_FAMILY_OPTION]}'"
        }

        // ok is true exactly when no check added a reason.
        return ParakeetDescriptorValidation(ok = reasons.isEmpty(), reasons = reasons)
    }

    private fun validateTransducer(
        descriptor: SttModelDescriptor,
        reasons: MutableList<String>
    ) {
        if (descriptor.capability.decoderFamily != SttDecoderFamily.TDT) {
            reasons += "decoderFamily must be TDT for Parakeet"
        }

        val requiredRoles = listOf(
            SttArtifactRole.ENCODER,
            SttArtifactRole.DECODER,
            SttArtifactRole.JOINER,
            SttArtifactRole.TOKENS
        )
        for (role in requiredRoles) {
            // An artifact with the right role but required = false does not satisfy this check.
            if (descriptor.artifacts.none { it.required && it.role == role }) {
                reasons += "missing required $role artifact"
            }
        }

        // Only the neural network artifacts must be ONNX exports; the tokens file is not checked.
        val modelArtifactUris = descriptor.artifacts
            .filter {
                it.required &&
                    (it.role == SttArtifactRole.ENCODER ||
                        it.role == SttArtifactRole.DECODER ||
                        it.role == SttArtifactRole.JOINER)
            }
            .map { it.uri.lowercase() }

        // One reason is added however many URIs fail. For example, encoder.ONNX passes after
        // lowercasing but joiner.bin adds the message. With no required network artifacts, the
        // missing-role reasons above already cover it.
        if (modelArtifactUris.isNotEmpty() && modelArtifactUris.any { !it.endsWith(".onnx") }) {
            reasons += "Parakeet model neural network artifacts must be .onnx files"
        }
    }

    private fun validateQwen3Asr(
        descriptor: SttModelDescriptor,
        reasons: MutableList<String>
    ) {
        if (descriptor.capability.decoderFamily != SttDecoderFamily.SEQ2SEQ) {
            reasons += "decoderFamily must be SEQ2SEQ for Qwen3-ASR"
        }
        if (descriptor.capability.executionMode != SttExecutionMode.BATCH) {
            reasons += "executionMode must be BATCH for Qwen3-ASR"
        }

        // Artifacts are matched by id here, not by role, and each absent id adds its own reason.
        for (artifactId in QWEN3_ASR_REQUIRED_ARTIFACT_IDS) {
            if (descriptor.artifacts.none { it.required && it.id == artifactId }) {
                reasons += "missing required '$artifactId' artifact"
            }
        }

        val tokenizerDir = descriptor.runtimeOptions[TOKENIZER_DIR_OPTION]
        if (tokenizerDir.isNullOrBlank()) {
            reasons += "Qwen3-ASR requires a '$TOKENIZER_DIR_OPTION' runtime option"
        }

        val networkArtifactUris = descriptor.artifacts
            .filter { it.required && it.id in QWEN3_ASR_NETWORK_ARTIFACT_IDS }
            .map { it.uri.lowercase() }

        // Only conv_frontend, encoder and decoder URIs are checked; tokenizer files may have any
        // extension.
        if (networkArtifactUris.isNotEmpty() && networkArtifactUris.any { !it.endsWith(".onnx") }) {
            reasons += "Qwen3-ASR neural network artifacts must be .onnx files"
        }
    }

    private fun validateNemotronStreaming(
        descriptor: SttModelDescriptor,
        reasons: MutableList<String>
    ) {
        if (descriptor.capability.decoderFamily != SttDecoderFamily.RNNT) {
            reasons += "decoderFamily must be RNNT for Nemotron streaming"
        }
        // Any execution mode other than BATCH is accepted.
        if (descriptor.capability.executionMode == SttExecutionMode.BATCH) {
            reasons += "executionMode must be STREAMING or BOTH for Nemotron streaming"
        }

        // The value must equal the string "128"; an option stored as the number 128 does not equal
        // it and adds this reason.
        if (descriptor.runtimeOptions[NEMOTRON_FEATURE_DIM_OPTION] != "128") {
            reasons += "Nemotron streaming requires '$NEMOTRON_FEATURE_DIM_OPTION=128'"
        }
        if (descriptor.runtimeOptions[NEMOTRON_DECODING_METHOD_OPTION] != "greedy_search") {
            reasons += "Nemotron streaming requires '$NEMOTRON_DECODING_METHOD_OPTION=greedy_search'"
        }

        val requiredRoles = listOf(
            SttArtifactRole.ENCODER,
            SttArtifactRole.DECODER,
            SttArtifactRole.JOINER,
            SttArtifactRole.TOKENS
        )
        // These are the same required roles as the transducer family; only the decoder family,
        // execution mode and options checks differ.
        for (role in requiredRoles) {
            if (descriptor.artifacts.none { it.required && it.role == role }) {
                reasons += "missing required $role artifact"
            }
        }

        // Only the neural network artifacts must be ONNX exports; the tokens file is not checked.
        val modelArtifactUris = descriptor.artifacts
            .filter {
                it.required &&
                    (it.role == SttArtifactRole.ENCODER ||
                        it.role == SttArtifactRole.DECODER ||
                        it.role == SttArtifactRole.JOINER)
            }
            .map { it.uri.lowercase() }

        if (modelArtifactUris.isNotEmpty() && modelArtifactUris.any { !it.endsWith(".onnx") }) {
            reasons += "Nemotron streaming neural network artifacts must be .onnx files"
        }
    }
}
