/*
 * Waits for one DownloadTask to finish while reporting overall progress, with the completedBytes
 * counted before this task added to its bytes. Invoking it with a scope launches a child coroutine
 * in that scope. The child collects the task's state and turns each Running snapshot into a
 * DOWNLOADING ParakeetLocalSetupEvent, while the caller suspends on await. Success returns
 * normally and failure raises an error. Cancellation, whether it comes from the task or from the
 * caller, cancels the download and then rethrows. The progress collector is always cancelled on
 * exit.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.yukitoki.manager.DownloadResult
import io.github.telsaza.yukitoki.manager.DownloadState
import io.github.telsaza.yukitoki.manager.DownloadTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class DownloadTaskAwaiter(
    private val downloadTask: DownloadTask,
    private val label: String,
    private val completedBytes: Long,
    private val totalExpectedBytes: Long,
    private val onProgress: suspend (ParakeetLocalSetupEvent) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val progressJob = scope.launch {
            downloadTask.state.collect { snapshot ->
                val running = snapshot?.state as? DownloadState.Running ?: return@collect
                val fileProgress = running.progress.bytesDownloaded
                val overallProgress = completedBytes + fileProgress
                // Example: 30 MB completed plus 10 MB of this file over an 80 MB total gives 0.5,
                // and coerceIn clamps any overshoot to 1.0.
                val overallFromTotal = (overallProgress.toDouble() / totalExpectedBytes).coerceIn(0.0, 1.0).toFloat()

                val downloadedMb = overallProgress.toDouble() / (1024.0 * 1024.0)
                val totalMb = totalExpectedBytes.toDouble() / (1024.0 * 1024.0)

                onProgress(
                    ParakeetLocalSetupEvent(
                        state = ParakeetLocalSetupState.DOWNLOADING,
                        progressFraction = overallFromTotal,
                        message = "Downloading: ${downloadedMb.roundToSingleDecimal()}MB / ${totalMb.roundToSingleDecimal()}MB (${(overallFromTotal * 100).toInt()}%) - $label",
                        bytesDownloaded = overallProgress,
                        totalBytes = totalExpectedBytes,
                        artifactId = label
                    )
                )
            }
        }

        try {
            when (val result = downloadTask.await()) {
                is DownloadResult.Success -> Unit
                is DownloadResult.Failure -> error("$label download failed: ${result.failure}")
                // Turning a task-side cancel into a CancellationException sends it through the
                // same cleanup path as caller cancellation.
                DownloadResult.Cancelled -> throw CancellationException("$label download was cancelled")
            }
        } catch (cancellation: CancellationException) {
            // Cancel the underlying download even though this coroutine is already being cancelled
            withContext(NonCancellable) {
                downloadTask.cancel()
            }
            // Rethrowing keeps the cancellation going to the caller instead of swallowing it.
            throw cancellation
        } finally {
            progressJob.cancel()
        }
    }
}
