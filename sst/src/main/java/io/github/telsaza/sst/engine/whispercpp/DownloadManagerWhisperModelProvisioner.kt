/*
 * Makes sure a Whisper model file is present and intact in the model directory. An existing file
 * is reused only if its size is plausible and its SHA-256 matches; otherwise it is deleted and
 * downloaded again through the download manager. While the download runs, a child coroutine turns
 * running-state snapshots into progress events for the caller. Once the download succeeds, size
 * and hash are checked again before the path is returned. Errors come back as Result.failure, but
 * cancellation is always rethrown.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.yukitoki.manager.ChecksumAlgorithm
import io.github.telsaza.yukitoki.manager.ChecksumSpec
import io.github.telsaza.yukitoki.manager.DownloadDestination
import io.github.telsaza.yukitoki.manager.DownloadManager
import io.github.telsaza.yukitoki.manager.DownloadRequest
import io.github.telsaza.yukitoki.manager.DownloadResult
import io.github.telsaza.yukitoki.manager.DownloadState
import io.github.telsaza.yukitoki.manager.OverwritePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/**
 * [WhisperModelProvisioner] backed by YukiToki [DownloadManager].
 */
class DownloadManagerWhisperModelProvisioner(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val modelDirectory: Path = whisperLocalModelDirectory()
) : WhisperModelProvisioner {
    /**
     * Floor of 8 × 1024 × 1024 = 8,388,608 bytes; any smaller file fails the size check whatever
     * the hint says.
     */
    private val minimumModelSizeBytes: Long = 8L * 1024L * 1024L
    /**
     * With a hint of 100,000,000 bytes, a file passes only at 70,000,000 bytes or more.
     */
    private val hintedSizeLowerBoundRatio: Double = 0.70
    /**
     * Shared by the hash check and the invalidation after a stale file is deleted.
     */
    private val verificationMarkers = ModelVerificationMarkers(fileSystem)

    override suspend fun ensureAvailable(
        option: WhisperLocalModelOption,
        onProgress: suspend (WhisperLocalSetupEvent) -> Unit
    ): Result<Path> {
        return try {
            val modelPath = modelDirectory / option.fileName
            if (fileSystem.exists(modelPath)) {
                // A missing size reading counts as 0, which fails the 8 MiB floor and forces a
                // fresh download.
                val existingSize = fileSystem.metadata(modelPath).size ?: 0L
                if (isPlausibleModelSize(actualSize = existingSize, expectedHint = option.expectedSizeBytes) &&
                    hasExpectedHash(path = modelPath, expectedSha256 = option.sha256)
                ) {
                    return Result.success(modelPath)
                }

                // The file is deleted and its verification marker invalidated together, so no
                // marker is left for a file that is about to be replaced.
                fileSystem.delete(modelPath, mustExist = false)
                verificationMarkers.invalidate(modelPath)
            }

            // This zero-progress event is sent before enqueueing, so the caller learns of the
            // download before any snapshot arrives.
            onProgress(
                WhisperLocalSetupEvent(
                    state = WhisperLocalSetupState.DOWNLOADING,
                    progressFraction = 0f,
                    message = "Starting model download",
                    bytesDownloaded = 0L,
                    totalBytes = option.expectedSizeBytes,
                    artifactId = "model"
                )
            )

            // A null, empty or blank sha256 passes no ChecksumSpec. REPLACE lets the download
            // write over whatever is at modelPath.
            val task = downloadManager.enqueue(
                request = DownloadRequest(
                    url = option.downloadUrl,
                    destination = DownloadDestination.File(modelPath),
                    overwritePolicy = OverwritePolicy.REPLACE,
                    expectedSizeBytes = option.expectedSizeBytes,
                    checksum = option.sha256
                        ?.takeIf { sha -> sha.isNotBlank() }
                        ?.let { sha256 -> ChecksumSpec(algorithm = ChecksumAlgorithm.SHA_256, value = sha256) }
                )
            )

            // coroutineScope keeps the progress collector as a child of this call. The finally
            // block cancels it, because the collect loop is only stopped by that cancel.
            coroutineScope {
                val progressJob = launch {
                    task.state.collect { snapshot ->
                        val runningState = snapshot?.state as? DownloadState.Running ?: return@collect
                        val fraction = runningState.progress.fraction?.toFloat()
                        val downloadedMb = runningState.progress.bytesDownloaded / (1024.0 * 1024.0)
                        val totalMb = runningState.progress.totalBytes?.let { total ->
                            total / (1024.0 * 1024.0)
                        }

                        // For 52,428,800 of 104,857,600 bytes, downloadedMb is 50.0 and totalMb is
                        // 100.0. Without a positive total, the message shows only the downloaded
                        // amount.
                        val message = if (totalMb != null && totalMb > 0.0) {
                            "Downloading model ${downloadedMb.roundToSingleDecimal()}MB / ${totalMb.roundToSingleDecimal()}MB"
                        } else {
                            "Downloading model ${downloadedMb.roundToSingleDecimal()}MB"
                        }
                        onProgress(
                            WhisperLocalSetupEvent(
                                state = WhisperLocalSetupState.DOWNLOADING,
                                progressFraction = fraction,
                                message = message,
                                bytesDownloaded = runningState.progress.bytesDownloaded,
                                totalBytes = runningState.progress.totalBytes ?: option.expectedSizeBytes,
                                artifactId = "model"
                            )
                        )
                    }
                }

                try {
                    when (val result = task.await()) {
                        is DownloadResult.Success -> Unit
                        is DownloadResult.Failure -> throw IllegalStateException(
                            "Model download failed: ${result.failure}"
                        )

                        // Turning a Cancelled result into CancellationException sends it down the
                        // same path as coroutine cancellation.
                        DownloadResult.Cancelled -> throw CancellationException("Model download was cancelled")
                    }
                } catch (cancelled: CancellationException) {
                    // NonCancellable lets task.cancel run even when this coroutine is already
                    // cancelled.
                    withContext(NonCancellable) {
                        task.cancel()
                    }
                    throw cancelled
                } finally {
                    progressJob.cancel()
                }
            }

            // The size is checked again after the download, because a Success result alone is not
            // trusted as proof of a complete file.
            val finalSize = fileSystem.metadata(modelPath).size ?: 0L
            require(
                isPlausibleModelSize(
                    actualSize = finalSize,
                    expectedHint = option.expectedSizeBytes
                )
            ) {
                // A value of -1 in the message means no size hint was given.
                val expectedInfo = option.expectedSizeBytes ?: -1L
                "Model artifact looks incomplete: size=${finalSize}B, expected~=${expectedInfo}B"
            }
            require(hasExpectedHash(path = modelPath, expectedSha256 = option.sha256)) {
                "Model artifact checksum mismatch for ${option.id}"
            }
            Result.success(modelPath)
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of becoming a failed result.
            throw cancelled
        } catch (error: Throwable) {
            // Download failures and failed require checks (IllegalArgumentException) both end here
            // as Result.failure.
            Result.failure(error)
        }
    }

    private fun isPlausibleModelSize(
        actualSize: Long,
        expectedHint: Long?
    ): Boolean {
        if (actualSize < minimumModelSizeBytes) return false
        // With no usable hint, only the 8 MiB floor applies.
        if (expectedHint == null || expectedHint <= 0L) return true
        // toLong truncates, so a hint of 10 bytes gives a lower bound of 7.
        val lowerBound = (expectedHint.toDouble() * hintedSizeLowerBoundRatio).toLong()
        return actualSize >= lowerBound
    }

    private suspend fun hasExpectedHash(
        path: Path,
        expectedSha256: String?
    ): Boolean {
        // A null, empty or whitespace-only hash means nothing needs checking, so this returns
        // true.
        val normalizedExpected = expectedSha256?.trim()?.takeIf { value -> value.isNotEmpty() }
            ?: return true

        return verificationMarkers.matchesSha256(
            path = path,
            expectedSha256 = normalizedExpected
        )
    }

}
