/*
 * Provides the defaults for whisper.cpp local profiles: a model directory taken from
 * SttModelStorage, a fixed catalog of six downloadable ggml models, and a helper that formats a
 * number to one decimal place. The catalog pairs each tier (FAST, BALANCED, ACCURATE) with two
 * variants. One is English-only, with defaultLanguage "en" and a single-code language set. The
 * other is multilingual, defaults to "auto" and uses the shared whisperLanguages set. Each entry
 * records the file's exact byte size and SHA-256 digest, so a downloaded file has fixed values to
 * be compared against.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttModelStorage
import okio.Path

/**
 * The set is built once by splitting one space-separated string, so codes must be separated by
 * exactly one space, because a doubled space would add an empty-string entry. toSet removes any
 * repeated code. All multilingual catalog entries share this one set. It holds only explicit
 * language codes, so the "auto" default of those entries is not a member.
 */
private val whisperLanguages = (
    "en zh de es ru ko fr ja pt tr pl ca nl ar sv it id hi fi vi he uk el ms cs ro da " +
        "hu ta nb th ur hr bg lt la mi ml cy sk te fa lv bn sr az sl kn et mk br eu is " +
        "hy ne mn bs kk sq sw gl mr pa si km sn yo so af oc ka be tg sd gu am yi lo uz " +
        "fo ht ps tk nn mt sa lb my bo fil mg as tt haw ln ha ba jv su"
).split(" ").toSet()

/**
 * Returns the SST-owned default model directory used by whisper.cpp local profiles.
 */
public fun whisperLocalModelDirectory(): Path = SttModelStorage.directory()

/**
 * Returns the default local model catalog used by whisper.cpp local profiles.
 *
 * These are ggml Whisper model files from ggerganov/whisper.cpp, pinned to a specific
 * Hugging Face revision.
 */
public fun defaultWhisperLocalModelCatalog(): List<WhisperLocalModelOption> =
    listOf(
        WhisperLocalModelOption(
            id = "whisper-tiny-en",
            displayName = "Whisper Tiny",
            preset = WhisperLocalPreset.FAST,
            engineId = "whispercpp",
            version = "v1",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-tiny.en.bin",
            fileName = "ggml-tiny.en.bin",
            sizeBytes = 77_704_715L,
            sha256 = "921e4cf8686fdd993dcd081a5da5b6c365bfde1162e72b08d75ac75289920b1f",
            defaultLanguage = "en",
            supportedLanguages = setOf("en"),
        ),
        WhisperLocalModelOption(
            id = "whisper-tiny",
            displayName = "Whisper Tiny",
            preset = WhisperLocalPreset.FAST,
            engineId = "whispercpp",
            version = "v1",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-tiny.bin",
            fileName = "ggml-tiny.bin",
            sizeBytes = 77_691_713L,
            sha256 = "be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21",
            defaultLanguage = "auto",
            supportedLanguages = whisperLanguages,
        ),
        WhisperLocalModelOption(
            id = "whisper-base-en",
            displayName = "Whisper Base",
            preset = WhisperLocalPreset.BALANCED,
            engineId = "whispercpp",
            version = "v1",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-base.en.bin",
            fileName = "ggml-base.en.bin",
            sizeBytes = 147_964_211L,
            sha256 = "a03779c86df3323075f5e796cb2ce5029f00ec8869eee3fdfb897afe36c6d002",
            defaultLanguage = "en",
            supportedLanguages = setOf("en"),
        ),
        WhisperLocalModelOption(
            id = "whisper-base",
            displayName = "Whisper Base",
            preset = WhisperLocalPreset.BALANCED,
            engineId = "whispercpp",
            version = "v1",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-base.bin",
            fileName = "ggml-base.bin",
            sizeBytes = 147_951_465L,
            sha256 = "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe",
            defaultLanguage = "auto",
            supportedLanguages = whisperLanguages,
        ),
        WhisperLocalModelOption(
            id = "whisper-small-en",
            displayName = "Whisper Small",
            preset = WhisperLocalPreset.ACCURATE,
            engineId = "whispercpp",
            version = "v1",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-small.en.bin",
            fileName = "ggml-small.en.bin",
            sizeBytes = 487_614_201L,
            sha256 = "c6138d6d58ecc8322097e0f987c32f1be8bb0a18532a3f88f734d1bbf9c41e5d",
            defaultLanguage = "en",
            supportedLanguages = setOf("en"),
        ),
        WhisperLocalModelOption(
            id = "whisper-small",
            displayName = "Whisper Small",
            preset = WhisperLocalPreset.ACCURATE,
            engineId = "whispercpp",
            version = "v1",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
                "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-small.bin",
            fileName = "ggml-small.bin",
            sizeBytes = 487_601_967L,
            sha256 = "1be3a9b2063867b937e64e2ec7483364a79917e157fa98c5d94b5c1fffea987b",
            defaultLanguage = "auto",
            supportedLanguages = whisperLanguages,
        ),
    )

/**
 * Rounds to one decimal place and always returns text that contains a decimal point. Math.rint
 * rounds the scaled value half-to-even, so 1.25 becomes 12.5, then 12.0, giving "1.2". 3.14159
 * becomes 31.4159, then 31.0, giving "3.1".
 */
internal fun Double.roundToSingleDecimal(): String {
    val scaled = Math.rint(this * 10.0) / 10.0
    val value = scaled.toString()
    // Large magnitudes print in exponent form such as "1.0E7", which already contains a point and
    // is returned unchanged.
    return if (value.contains(".")) value else "$value.0"
}
