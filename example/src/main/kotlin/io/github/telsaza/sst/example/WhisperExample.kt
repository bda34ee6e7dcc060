/*
 * The README's example: a one-model whisper.cpp catalog whose URL and SHA-256 come from the
 * command line. It prepares the model (download, verify, load) and transcribes one 16 kHz mono WAV
 * file, printing the text and the segments.
 *
 * Arguments: <model url> <model sha256> <wav file> [model directory]
 */
package io.github.telsaza.sst.example

import io.github.telsaza.sst.engine.whispercpp.DownloadManagerWhisperModelProvisioner
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalModelOption
import io.github.telsaza.sst.engine.whispercpp.WhisperLocalPreset
import io.github.telsaza.sst.engine.whispercpp.createWhisperLocalSpeechToText
import io.github.telsaza.sst.engine.whispercpp.whisperLocalModelDirectory
import io.github.telsaza.yukitoki.manager.DownloadManager
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath

fun main(args: Array<String>) = runBlocking {
    if (args.size < 3) {
        System.err.println("usage: <model url> <model sha256> <wav file> [model directory]")
        exitProcess(2)
    }
    val (url, sha256, wav) = args
    val model = WhisperLocalModelOption(
        id = "whisper-example",
        displayName = "Whisper example model",
        preset = WhisperLocalPreset.FAST,
        engineId = "whispercpp",
        version = "v1",
        downloadUrl = url,
        fileName = url.substringAfterLast('/'),
        sha256 = sha256,
    )
    val downloads = DownloadManager.create()
    val stt = createWhisperLocalSpeechToText(
        modelCatalog = listOf(model),
        provisioner = DownloadManagerWhisperModelProvisioner(
            downloadManager = downloads,
            modelDirectory = args.getOrNull(3)?.toPath() ?: whisperLocalModelDirectory(),
        ),
    )
    try {
        val resolved = stt.prepare(model).getOrElse {
            System.err.println("prepare failed: ${it.message}")
            exitProcess(1)
        }
        println("model ready: ${resolved.localModelPath} (${resolved.selectedInferenceBackend})")
        val result = stt.transcribeFile(resolved, File(wav).absolutePath).getOrElse {
            System.err.println("transcription failed: ${it.message}")
            exitProcess(1)
        }
        println("text: ${result.text}")
        result.segments.forEach { println("  ${it.startMs} ms - ${it.endMs} ms: ${it.text}") }
    } finally {
        stt.close()
        downloads.close()
    }
}
