/*
 * Builds ParakeetLocalSpeechToText instances by wrapping a runtime bridge in an engine adapter and
 * pairing it with a model provisioner. The default builder provisions through a DownloadManager
 * and, on close, releases the manager, the optional HTTP client and the scope; the other builder
 * uses a provisioner and model catalog supplied by the caller.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.yukitoki.manager.DownloadManager
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun createDefaultParakeetLocalSpeechToText(
    bridge: ParakeetOnnxRuntimeBridge = createParakeetJvmBridge(),
    httpClientFactory: (() -> HttpClient)? = null,
): ParakeetLocalSpeechToText {
    val httpClient = httpClientFactory?.invoke()
    // A scope is made only when a client was supplied, so both are null or both are non-null.
    val scope = httpClient?.let { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val downloadManager = when {
        httpClient != null && scope != null -> DownloadManager.create(httpClient = httpClient, scope = scope)
        else -> DownloadManager.create()
    }

    // Each close step is wrapped in runCatching, so one failure does not skip the rest.
    return ParakeetLocalSpeechToText(
        engineAdapter = ParakeetOnnxEngineAdapter(bridge),
        provisioner = DownloadManagerParakeetModelProvisioner(downloadManager),
        closeHook = {
            runCatching { downloadManager.close() }
            runCatching { httpClient?.close() }
            runCatching { scope?.cancel() }
        },
    )
}

fun createParakeetLocalSpeechToText(
    modelCatalog: List<ParakeetLocalModelOption>,
    provisioner: ParakeetModelProvisioner,
    bridge: ParakeetOnnxRuntimeBridge = createParakeetJvmBridge(),
): ParakeetLocalSpeechToText {
    return ParakeetLocalSpeechToText(
        engineAdapter = ParakeetOnnxEngineAdapter(bridge),
        provisioner = provisioner,
        modelCatalog = modelCatalog,
    )
}
