/*
 * Wraps a DownloadManager as a suspending function value, so invoking it with a DownloadRequest
 * enqueues that request and returns the resulting DownloadTask.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.yukitoki.manager.DownloadManager
import io.github.telsaza.yukitoki.manager.DownloadRequest
import io.github.telsaza.yukitoki.manager.DownloadTask

private class DownloadRequestEnqueuer(
    private val downloadManager: DownloadManager
) : suspend (DownloadRequest) -> DownloadTask {
    override suspend operator fun invoke(request: DownloadRequest): DownloadTask {
        return downloadManager.enqueue(request)
    }
}
