/*
 * Builds WhisperLocalSpeechToText from a WhisperCppEngineAdapter over a runtime bridge plus a
 * model provisioner. The default builder provisions through a DownloadManager and passes a close
 * callback that releases what it made. The other builder takes the caller's catalog, provisioner
 * and bridge and passes no close callback.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.yukitoki.manager.DownloadManager
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun createDefaultWhisperLocalSpeechToText(
    httpClientFactory: (() -> HttpClient)?
): WhisperLocalSpeechToText {
    val resolvedHttpClient = httpClientFactory?.invoke()
    // A supervisor scope is made only when a client was supplied; otherwise the parameterless
    // DownloadManager.create is used.
    val supervisorScope = resolvedHttpClient?.let {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
    val downloadManager = if (resolvedHttpClient != null && supervisorScope != null) {
        DownloadManager.create(
            resolvedHttpClient,
            supervisorScope
        )
    } else {
        DownloadManager.create()
    }
    return WhisperLocalSpeechToText(
        engineAdapter = WhisperCppEngineAdapter(createWhisperJvmBridge()),
        provisioner = DownloadManagerWhisperModelProvisioner(downloadManager),
        closeHook = {
            runCatching { downloadManager.close() }
            runCatching { resolvedHttpClient?.close() }
            runCatching { supervisorScope?.cancel() }
        }
    )
}

fun createWhisperLocalSpeechToText(
    modelCatalog: List<WhisperLocalModelOption>,
    provisioner: WhisperModelProvisioner,
    bridge: WhisperCppRuntimeBridge = createWhisperJvmBridge()
): WhisperLocalSpeechToText {
    return WhisperLocalSpeechToText(
        engineAdapter = WhisperCppEngineAdapter(bridge),
        provisioner = provisioner,
        modelCatalog = modelCatalog
    )
}
