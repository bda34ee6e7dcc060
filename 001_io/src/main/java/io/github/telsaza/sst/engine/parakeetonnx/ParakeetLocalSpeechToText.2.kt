/*
 * Defines the catalog of downloadable on-device speech models for the "parakeet-onnx" engine,
 * along with small helpers used alongside it. Each ParakeetLocalModelOption describes one model in
 * one of two ways: through the fixed encoder, decoder, joiner and tokens fields, optionally with
 * additionalFiles, or, for the QWEN3_ASR family, through a generic list of ParakeetModelArtifact
 * entries. Every file carries a pinned remote address, a local file name, an expected byte size
 * and a SHA-256 digest. parakeetLocalModelDirectory exposes the shared cache folder from
 * SttModelStorage, and toArtifactRole translates module-specific artifact kinds into
 * engine-neutral roles.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.sst.core.SttArtifactRole
import io.github.telsaza.sst.core.SttModelStorage
import okio.Path

/**
 * 512L * 1024 * 1024 evaluates to 536,870,912 bytes (512 MiB). The L on the first factor makes the
 * whole product a Long, matching the Long size fields of the catalog.
 */
private const val SINGLE_STREAM_THRESHOLD_BYTES = 512L * 1024 * 1024

// Parakeet TDT 0.6B v3 supports 25 European languages:
// bg, hr, cs, da, nl, en, et, fi, fr, de, el, hu, it, lv, lt, mt, pl, pt, ro, sk, sl, es, sv, ru, uk
private val parakeetV3Languages: Set<String> = (
        "bg hr cs da nl en et fi fr de el hu it lv lt mt pl pt ro sk sl es sv ru uk"
    )
    .split(" ").toSet()

// Qwen3-ASR 0.6B supports 30 languages.
private val qwen3Languages: Set<String> = (
        "zh en yue ar de fr es pt id it " +
        "ko ru th vi ja tr hi ms nl sv " +
        "da fi pl cs fil fa el hu mk ro"
    )
    .split(" ").toSet()

// Language tags supported by Nemotron 3.5 ASR Streaming Multilingual.
private val nemotron35Languages: Set<String> = (
        "en-US en-GB es-US es-ES fr-FR fr-CA it-IT pt-BR pt-PT nl-NL " +
        "de-DE tr-TR ru-RU ar-AR hi-IN ja-JP ko-KR vi-VN uk-UA pl-PL " +
        "sv-SE cs-CZ nb-NO da-DK bg-BG fi-FI hr-HR sk-SK zh-CN hu-HU " +
        "ro-RO et-EE"
    )
    .split(" ").toSet()

/**
 * This revision hash is shared by every QWEN3_ASR artifact URL below. Changing it moves all six
 * downloads at once, so each artifact's expectedSizeBytes and sha256 must be updated together with
 * it, and so must the option's encoderSizeBytes total.
 */
private const val QWEN3_ASR_REVISION = "68818b2313fe77bd06f6a7c5068ff3ef59d02b8a"
/**
 * The base address ends at the pinned revision, and each artifact appends its own path, including
 * the tokenizer/ subfolder for the three tokenizer files.
 */
private const val QWEN3_ASR_BASE_URL =
    "https://huggingface.co/model-mirror-2/sherpa-onnx-qwen3-asr-0.6B-int8-2026-03-25/resolve/$QWEN3_ASR_REVISION"

/**
 * The same pinning rule applies to the English-only NEMOTRON_STREAMING option: a new hash
 * invalidates its four sizes, its four digests and its encoderSizeBytes total.
 */
private const val NEMOTRON_560MS_REVISION = "52056fdc070914a48dcd68b31b44d6a6f5b85902"
private const val NEMOTRON_560MS_BASE_URL =
    "https://huggingface.co/model-mirror-2/sherpa-onnx-nemotron-speech-streaming-en-0.6b-560ms-int8-2026-04-25/resolve/$NEMOTRON_560MS_REVISION"

/**
 * This is the local subfolder for the English streaming model. Its four files keep their upstream
 * names inside it, unlike the flat, "parakeet-"-prefixed names used by the two v3 options.
 */
private const val NEMOTRON_560MS_DIRECTORY = "nemotron-en-0.6b-560ms-int8"
/**
 * This is the revision for the multilingual streaming option; as with the other pinned revisions,
 * its sizes and digests depend on it.
 */
private const val NEMOTRON_35_560MS_REVISION = "ab43d895f5985b1bbab8b6eac8607fcdc05343f3"
private const val NEMOTRON_35_560MS_BASE_URL =
    "https://huggingface.co/model-mirror-2/sherpa-onnx-nemotron-3.5-asr-streaming-0.6b-560ms-int8-2026-06-11/resolve/$NEMOTRON_35_560MS_REVISION"
/**
 * This folder is kept separate from NEMOTRON_560MS_DIRECTORY so the two streaming models can sit
 * in the cache side by side, even though their files share names such as encoder.int8.onnx and
 * tokens.txt.
 */
private const val NEMOTRON_35_560MS_DIRECTORY = "nemotron-3.5-multi-0.6b-560ms-int8"

/**
 * This folder name is used as a prefix in fileName for vocab.json, merges.txt and
 * tokenizer_config.json, so the three tokenizer files land together in one subfolder rather than
 * among the ONNX files.
 */
private const val QWEN3_ASR_TOKENIZER_DIR = "qwen3-asr-tokenizer"

/** Rounds to one decimal place (ties to even) and formats it, always keeping a fractional digit. */
internal fun Double.roundToSingleDecimal(): String {
    // Scaling by 10 before rounding keeps exactly one decimal. For example, 2.46 becomes 24.6,
    // rounds to 25.0 and divides back to 2.5. An exact tie goes to the even neighbour: 0.25 scales
    // to 2.5, rounds to 2.0 and gives 0.2.
    val r = (kotlin.math.round(this * 10.0)) / 10.0
    val s = r.toString()
    // On the JVM a whole Double already prints with a fraction (3.0 as "3.0"), but on Kotlin/JS it
    // prints as "3". The ".0" suffix therefore keeps the output in one shape across targets.
    return if (s.contains(".")) s else "$s.0"
}

/** Maps this module's internal [ParakeetArtifactKind] to the engine-neutral [SttArtifactRole]. */
internal fun ParakeetArtifactKind.toArtifactRole(): SttArtifactRole = when (this) {
    // The when has no else branch, so adding a ParakeetArtifactKind value forces a new branch here
    // at compile time. The mapping is not one-to-one, because CONV_FRONTEND and AUXILIARY both
    // yield AUXILIARY, so a role cannot be turned back into a unique kind.
    ParakeetArtifactKind.ENCODER -> SttArtifactRole.ENCODER
    ParakeetArtifactKind.DECODER -> SttArtifactRole.DECODER
    ParakeetArtifactKind.JOINER -> SttArtifactRole.JOINER
    ParakeetArtifactKind.TOKENS -> SttArtifactRole.TOKENS
    // The conv frontend is treated as an auxiliary artifact.
    ParakeetArtifactKind.CONV_FRONTEND -> SttArtifactRole.AUXILIARY
    // All three tokenizer artifacts of the QWEN3_ASR option map to VOCAB. A lookup by role
    // therefore finds more than one VOCAB file for that model, and only name or fileName tells
    // them apart.
    ParakeetArtifactKind.TOKENIZER -> SttArtifactRole.VOCAB
    ParakeetArtifactKind.AUXILIARY -> SttArtifactRole.AUXILIARY
}

/**
 * Base directory where all ONNX model artifacts are cached.
 * Delegates to [SttModelStorage.directory].
 */
fun parakeetLocalModelDirectory(): Path = SttModelStorage.directory()

/**
 * This builds a fresh list on every call. In each entry, encoderSizeBytes is the whole download,
 * not the encoder alone. For the int8 v3 option, 652,184,281 + 11,845,275 + 6,355,277 + 93,939 =
 * 670,478,772. The fp32 option also includes its 2,435,420,160-byte weights file, giving
 * 2,549,800,429. The QWEN3_ASR option's six artifacts sum to 987,015,347. Both v3 options share
 * the tokens file name and digest, so one cached tokens file matches either. language is "auto",
 * "en" or null, and supportedLanguages mixes bare codes with region-qualified tags.
 */
fun defaultParakeetLocalModelCatalog(): List<ParakeetLocalModelOption> = listOf(
    ParakeetLocalModelOption(
        id = "parakeet-0.6b-v3-int8",
        displayName = "Parakeet 0.6B v3 (int8 · faster, smaller)",
        preset = ParakeetLocalPreset.BALANCED,
        engineId = "parakeet-onnx",
        revision = "v3",
        encoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/encoder.int8.onnx",
        decoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/decoder.int8.onnx",
        joinerUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/joiner.int8.onnx",
        tokensUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/tokens.txt",
        encoderFileName = "parakeet-encoder.int8.onnx",
        decoderFileName = "parakeet-decoder.int8.onnx",
        joinerFileName = "parakeet-joiner.int8.onnx",
        tokensFileName = "parakeet-tokens.txt",
        encoderSizeBytes = 670_478_772L, // encoder + decoder + joiner + tokens
        encoderBundleSizeBytes = 652_184_281L,
        decoderSizeBytes = 11_845_275L,
        joinerSizeBytes = 6_355_277L,
        tokensSizeBytes = 93_939L,
        encoderSha256 = "acfc2b4456377e15d04f0243af540b7fe7c992f8d898d751cf134c3a55fd2247",
        decoderSha256 = "179e50c43d1a9de79c8a24149a2f9bac6eb5981823f2a2ed88d655b24248db4e",
        joinerSha256 = "3164c13fc2821009440d20fcb5fdc78bff28b4db2f8d0f0b329101719c0948b3",
        tokensSha256 = "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d",
        language = "auto",
        additionalFiles = emptyList(),
        supportedLanguages = parakeetV3Languages,
    ),
    ParakeetLocalModelOption(
        id = "parakeet-0.6b-v3",
        displayName = "Parakeet 0.6B v3 (fp32 · most accurate)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        revision = "v3",
        encoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/encoder.onnx",
        decoderUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/decoder.onnx",
        joinerUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/joiner.onnx",
        tokensUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/tokens.txt",
        encoderFileName = "parakeet-encoder.onnx",
        decoderFileName = "parakeet-decoder.onnx",
        joinerFileName = "parakeet-joiner.onnx",
        tokensFileName = "parakeet-tokens.txt",
        encoderSizeBytes = 2_549_800_429L, // weights file combined with ONNX graph
        encoderBundleSizeBytes = 41_766_257L,
        decoderSizeBytes = 47_233_743L,
        joinerSizeBytes = 25_286_330L,
        tokensSizeBytes = 93_939L,
        encoderSha256 = "3eed7ce424bf8339ad09233533c687e2dbd07e74ccf5027b5e7344019ea373b0",
        decoderSha256 = "d593cdb0e571f5a457ec2219af9968cbf6b0e8198e8f7839b40a8754593bf68c",
        joinerSha256 = "b9b0bcf88ac571902e69a6536223ed2d94885e981b85045410f1403d53121a63",
        tokensSha256 = "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d",
        language = "auto",
        supportedLanguages = parakeetV3Languages,
        additionalFiles = listOf(
            ParakeetAdditionalFile(
                remoteUrl = "https://huggingface.co/model-mirror/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3/resolve/1a468a35cbba69418f126de829e75261dea4a4e4/encoder.weights",
                fileName = "encoder.weights",
                expectedSizeBytes = 2_435_420_160L,
                thresholdBytes = 100L * 1024 * 1024,
                sha256 = "3af3f51af5f2d01dbbf5af47d42c7962a2c205f11004254bb4f2b979862f39a8",
            )
        ),
    ),
    ParakeetLocalModelOption(
        id = "qwen3-asr-0.6b-int8",
        displayName = "Qwen3-ASR 0.6B (int8)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        revision = "2026-03-25",
        modelFamily = ParakeetModelFamily.QWEN3_ASR,
        encoderSizeBytes = 987_015_347L, // conv_frontend + encoder + decoder + tokenizer
        language = "auto",
        supportedLanguages = qwen3Languages,
        artifacts = listOf(
            ParakeetModelArtifact(
                name = "conv_frontend",
                kind = ParakeetArtifactKind.CONV_FRONTEND,
                remoteUrl = "$QWEN3_ASR_BASE_URL/conv_frontend.onnx",
                fileName = "qwen3-asr-conv-frontend.onnx",
                expectedSizeBytes = 44_148_281L,
                thresholdBytes = 1L * 1024 * 1024,
                sha256 = "d22dc4423e0940e49884e903d2ea2f7e5567c14fc1aed97e4e26d6b8f208ef9e",
            ),
            ParakeetModelArtifact(
                name = "encoder",
                kind = ParakeetArtifactKind.ENCODER,
                remoteUrl = "$QWEN3_ASR_BASE_URL/encoder.int8.onnx",
                fileName = "qwen3-asr-encoder.int8.onnx",
                expectedSizeBytes = 182_491_662L,
                thresholdBytes = 1L * 1024 * 1024,
                sha256 = "60748d3e6744a57c9c91e1b17424a6c2990567e8adceb0783940c03ed98fa9d9",
            ),
            ParakeetModelArtifact(
                name = "decoder",
                kind = ParakeetArtifactKind.DECODER,
                remoteUrl = "$QWEN3_ASR_BASE_URL/decoder.int8.onnx",
                fileName = "qwen3-asr-decoder.int8.onnx",
                expectedSizeBytes = 755_914_231L,
                thresholdBytes = 1L * 1024 * 1024,
                sha256 = "4f6885be5959ae26af3089d38ee7972c5fafbeeb1cf8d5e76eab6d8b61ca5771",
            ),
            ParakeetModelArtifact(
                name = "tokenizer_vocab",
                kind = ParakeetArtifactKind.TOKENIZER,
                remoteUrl = "$QWEN3_ASR_BASE_URL/tokenizer/vocab.json",
                fileName = "$QWEN3_ASR_TOKENIZER_DIR/vocab.json",
                expectedSizeBytes = 2_776_833L,
                sha256 = "ca10d7e9fb3ed18575dd1e277a2579c16d108e32f27439684afa0e10b1440910",
            ),
            ParakeetModelArtifact(
                name = "tokenizer_merges",
                kind = ParakeetArtifactKind.TOKENIZER,
                remoteUrl = "$QWEN3_ASR_BASE_URL/tokenizer/merges.txt",
                fileName = "$QWEN3_ASR_TOKENIZER_DIR/merges.txt",
                expectedSizeBytes = 1_671_853L,
                sha256 = "8831e4f1a044471340f7c0a83d7bd71306a5b867e95fd870f74d0c5308a904d5",
            ),
            ParakeetModelArtifact(
                name = "tokenizer_config",
                kind = ParakeetArtifactKind.TOKENIZER,
                remoteUrl = "$QWEN3_ASR_BASE_URL/tokenizer/tokenizer_config.json",
                fileName = "$QWEN3_ASR_TOKENIZER_DIR/tokenizer_config.json",
                expectedSizeBytes = 12_487L,
                sha256 = "4942d005604266809309cabc9f4e9cb89ce855d59b14681fdc0e1cc62ea26c4c",
            ),
        ),
    ),
    ParakeetLocalModelOption(
        id = "nemotron-speech-streaming-en-0.6b-560ms-int8",
        displayName = "Nemotron Speech Streaming EN 0.6B (int8, 560 ms)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        revision = "2026-04-25",
        encoderUrl = "$NEMOTRON_560MS_BASE_URL/encoder.int8.onnx",
        decoderUrl = "$NEMOTRON_560MS_BASE_URL/decoder.int8.onnx",
        joinerUrl  = "$NEMOTRON_560MS_BASE_URL/joiner.int8.onnx",
        tokensUrl  = "$NEMOTRON_560MS_BASE_URL/tokens.txt",
        encoderFileName = "$NEMOTRON_560MS_DIRECTORY/encoder.int8.onnx",
        decoderFileName = "$NEMOTRON_560MS_DIRECTORY/decoder.int8.onnx",
        joinerFileName  = "$NEMOTRON_560MS_DIRECTORY/joiner.int8.onnx",
        tokensFileName  = "$NEMOTRON_560MS_DIRECTORY/tokens.txt",
        encoderSizeBytes = 661_919_416L,
        encoderBundleSizeBytes = 652_916_849L,
        decoderSizeBytes = 7_257_753L,
        joinerSizeBytes = 1_735_862L,
        tokensSizeBytes = 8_952L,
        encoderSha256 = "7d932213491ad355c6e5576705dc3494731a52af87d7a1b954559340147909d8",
        decoderSha256 = "0be9702c2f427a2b6bb241d298e0d3836a558de1f5b9fd3018f1cce6e2b3fa98",
        joinerSha256  = "a35eac38a22ebceb04d230ed7afe0d68f446ba6914a036b97f14fece95967e23",
        tokensSha256  = "dc0b4584ab2e4ddbf888425c076c61b736e7356a015250db7d307e6f1a8188ff",
        language = "en",
        supportedLanguages = setOf("en"),
        modelFamily = ParakeetModelFamily.NEMOTRON_STREAMING,
    ),
    ParakeetLocalModelOption(
        id = "nemotron-3.5-asr-streaming-0.6b-560ms-int8",
        displayName = "Nemotron 3.5 ASR Streaming Multilingual 0.6B (int8, 560 ms)",
        preset = ParakeetLocalPreset.ACCURATE,
        engineId = "parakeet-onnx",
        revision = "2026-06-11",
        modelFamily = ParakeetModelFamily.NEMOTRON_STREAMING,
        encoderUrl = "$NEMOTRON_35_560MS_BASE_URL/encoder.int8.onnx",
        decoderUrl = "$NEMOTRON_35_560MS_BASE_URL/decoder.int8.onnx",
        joinerUrl = "$NEMOTRON_35_560MS_BASE_URL/joiner.int8.onnx",
        tokensUrl = "$NEMOTRON_35_560MS_BASE_URL/tokens.txt",
        encoderFileName = "$NEMOTRON_35_560MS_DIRECTORY/encoder.int8.onnx",
        decoderFileName = "$NEMOTRON_35_560MS_DIRECTORY/decoder.int8.onnx",
        joinerFileName = "$NEMOTRON_35_560MS_DIRECTORY/joiner.int8.onnx",
        tokensFileName = "$NEMOTRON_35_560MS_DIRECTORY/tokens.txt",
        encoderSizeBytes = 682_215_356L,
        encoderBundleSizeBytes = 657_601_403L,
        decoderSizeBytes = 14_978_075L,
        joinerSizeBytes = 9_504_438L,
        tokensSizeBytes = 131_440L,
        encoderSha256 = "012e9321373af99021415e0b0eb3ec827b4be3153be6f30d9b448fe65e896e68",
        decoderSha256 = "19f9c98fc6d0a2c33a65a43b36fdb2e914c26c0aa9764be3aebc502a1e982fb0",
        joinerSha256 = "4101c7c679a0bc30483794b27a059e34e79232aa2068d78d51231a22c8b0d7ce",
        tokensSha256 = "729cc103155bafa785f9cd45746cd41cabe97eab7182fc04d594129587958f8a",
        language = null,
        supportedLanguages = nemotron35Languages,
    ),
)
