/*
 * Makes sure the ONNX model files for a chosen local Parakeet option exist on disk and pass size
 * and SHA-256 checks, downloading whatever is missing or invalid, then returns their resolved
 * paths. Each file's path is first checked with checkFileValid; if any file fails, runDownloads
 * walks the full list and fetches only the invalid ones through the injected enqueue function.
 * Progress is reported to the caller as a single overall byte fraction across all files.
 * Cancellation is rethrown, and any other exception, including a failed post-download check,
 * becomes Result.failure.
 */
package io.github.telsaza.sst.engine.parakeetonnx

import io.github.telsaza.yukitoki.manager.ChecksumAlgorithm
import io.github.telsaza.yukitoki.manager.ChecksumSpec
import io.github.telsaza.yukitoki.manager.DownloadDestination
import io.github.telsaza.yukitoki.manager.DownloadManager
import io.github.telsaza.yukitoki.manager.DownloadRequest
import io.github.telsaza.yukitoki.manager.DownloadResult
import io.github.telsaza.yukitoki.manager.DownloadSegmentation
import io.github.telsaza.yukitoki.manager.DownloadTask
import io.github.telsaza.yukitoki.manager.OverwritePolicy
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path

/**
 * [ParakeetModelProvisioner] that uses a [DownloadManager] to download and
 * verify the model files of the selected option.
 */
class DownloadManagerParakeetModelProvisioner(
    private val enqueueDownload: suspend (DownloadRequest) -> DownloadTask,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val modelDirectory: Path = parakeetLocalModelDirectory(),
) : ParakeetModelProvisioner {
    /**
     * 1024 * 1024 is computed as Int and widened to 1_048_576 bytes; it is the floor for encoder,
     * decoder and joiner files when the option has no external weight shards.
     */
    private val minimumNeuralNetSizeBytes: Long = 1024 * 1024
    /**
     * The tokens file only has to be non-empty.
     */
    private val minimumTokensSizeBytes: Long = 1L
    /**
     * A file passes the size-hint check only if it holds at least 70% of the hinted size, so a
     * 50_000_000-byte hint accepts anything from 35_000_000 bytes up.
     */
    private val hintedSizeLowerBoundRatio: Double = 0.70
    /**
     * Markers use the same file system as the downloads, so the hash confirmations they give refer
     * to the same files that are checked and deleted here.
     */
    private val verificationMarkers: ModelVerificationMarkers = ModelVerificationMarkers(fileSystem)

    /**
     * Adapts a DownloadManager to the enqueue function the primary constructor takes, so the rest
     * of the class never touches the manager directly.
     */
    constructor(
        downloadManager: DownloadManager,
        fileSystem: FileSystem = FileSystem.SYSTEM,
        modelDirectory: Path = parakeetLocalModelDirectory()
    ) : this(
        enqueueDownload = { request -> downloadManager.enqueue(request) },
        fileSystem = fileSystem,
        modelDirectory = modelDirectory
    )

    override suspend fun ensureAvailable(
        option: ParakeetLocalModelOption,
        onProgress: suspend (ParakeetLocalSetupEvent) -> Unit,
    ): Result<ParakeetResolvedPaths> {
        // The when is exhaustive over the family, so a new family will not compile until it is
        // routed to one of the two strategies.
        return when (option.family) {
            ParakeetModelFamily.TRANSDUCER, ParakeetModelFamily.NEMOTRON_STREAMING ->
                ensureTransducerAvailable(option, onProgress)
            ParakeetModelFamily.QWEN3_ASR -> ensureGenericAvailable(option, onProgress)
        }
    }

    private suspend fun ensureGenericAvailable(
        option: ParakeetLocalModelOption,
        onProgress: suspend (ParakeetLocalSetupEvent) -> Unit,
    ): Result<ParakeetResolvedPaths> = try {
        // For progress weighting, an artifact with no exact size falls back to its minimum size,
        // while integrityExpectedSize stays null so no hint check is run on it.
        val artifacts = option.allArtifacts
        val downloads = artifacts.map { artifact ->
            DownloadItem(
                url = artifact.url,
                path = modelDirectory.resolve(artifact.fileName),
                label = artifact.id,
                expectedSize = artifact.expectedSizeBytes ?: artifact.minSizeBytes,
                integrityExpectedSize = artifact.expectedSizeBytes,
                minSize = artifact.minSizeBytes,
                expectedSha256 = artifact.sha256,
            )
        }
        // When every file already validates, no download is started; otherwise runDownloads checks
        // each item again and skips the valid ones.
        val ready = downloads.all { isValid(it) }
        if (!ready) runDownloads(downloads, onProgress)
        Result.success(option.resolvePaths(artifacts))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being turned
        // into a failed Result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    private fun ParakeetLocalModelOption.resolvePaths(
        artifacts: List<ParakeetModelArtifact>,
    ): ParakeetResolvedPaths {
        // Only the first artifact of a kind is used, so later duplicates of that kind are ignored.
        fun pathOf(kind: ParakeetArtifactKind): Path? =
            artifacts.firstOrNull { it.kind == kind }?.let { modelDirectory.resolve(it.fileName) }

        // Encoder and decoder are mandatory; requireNotNull throws IllegalArgumentException, which
        // the caller's catch turns into Result.failure, while the other paths are simply null when
        // absent.
        return ParakeetResolvedPaths(
            encoder = requireNotNull(pathOf(ParakeetArtifactKind.ENCODER)) {
                "$id declares no encoder artifact"
            },
            decoder = requireNotNull(pathOf(ParakeetArtifactKind.DECODER)) { "$id declares no decoder artifact" },
            joiner = pathOf(ParakeetArtifactKind.JOINER),
            tokens = pathOf(ParakeetArtifactKind.TOKENS),
            convFrontend = pathOf(ParakeetArtifactKind.CONV_FRONTEND),
            tokenizerDirectory = artifacts.firstOrNull { it.kind == ParakeetArtifactKind.TOKENIZER }
                ?.let { modelDirectory.resolve(it.fileName).parent },
        )
    }

    private suspend fun ensureTransducerAvailable(
        option: ParakeetLocalModelOption,
        onProgress: suspend (ParakeetLocalSetupEvent) -> Unit,
    ): Result<ParakeetResolvedPaths> = try {
        val encoderPath = modelDirectory.resolve(option.encoderFileName)
        val decoderPath = modelDirectory.resolve(option.decoderFileName)
        val joinerPath = modelDirectory.resolve(option.joinerFileName)
        val tokensPath = modelDirectory.resolve(option.tokensFileName)

        val hasExternalWeights = option.additionalFiles.isNotEmpty()
        // With external weight shards the graph files can be small, so the floor drops to 102_400
        // bytes instead of 1_048_576.
        val minOnnxSize = if (hasExternalWeights) 100 * 1024L else minimumNeuralNetSizeBytes

        // 1. Audit main engine files
        var allReady = checkFileValid(
            path = encoderPath,
            expectedHint = option.encoderSizeBytes,
            expectedSha256 = option.encoderSha256,
            minSize = minOnnxSize,
        ) && checkFileValid(
            path = decoderPath,
            expectedHint = option.decoderSizeBytes,
            expectedSha256 = option.decoderSha256,
            minSize = minOnnxSize,
        ) && checkFileValid(
            path = joinerPath,
            expectedHint = option.joinerSizeBytes,
            expectedSha256 = option.joinerSha256,
            minSize = minOnnxSize,
        ) && checkFileValid(
            path = tokensPath,
            expectedHint = option.tokensSizeBytes,
            expectedSha256 = option.tokensSha256,
            minSize = minimumTokensSizeBytes,
        )

        // Verify external weight shards
        if (allReady) {
            // Shards are checked only when all four main files passed, because one failure already
            // forces the download pass.
            for (item in option.additionalFiles) {
                val path = modelDirectory.resolve(item.fileName)
                val valid = checkFileValid(
                    path = path,
                    expectedHint = item.expectedSizeBytes,
                    expectedSha256 = item.sha256,
                    minSize = item.minSizeBytes,
                )
                if (!valid) {
                    allReady = false
                    break
                }
            }
        }

        if (!allReady) {
            // The fallback sizes only weight progress; integrityExpectedSize keeps the option's
            // nullable value, so the guesses never reject a file during validation.
            val items = mutableListOf(
                DownloadItem(
                    url = option.encoderUrl,
                    path = encoderPath,
                    label = "Encoder Structure",
                    expectedSize = option.encoderSizeBytes ?: if (hasExternalWeights) 42_000_000L else 600_000_000L,
                    integrityExpectedSize = option.encoderSizeBytes,
                    minSize = minOnnxSize,
                    expectedSha256 = option.encoderSha256,
                ),
                DownloadItem(
                    url = option.decoderUrl,
                    path = decoderPath,
                    label = "Decoder Structure",
                    expectedSize = option.decoderSizeBytes ?: if (hasExternalWeights) 48_000_000L else 50_000_000L,
                    integrityExpectedSize = option.decoderSizeBytes,
                    minSize = minOnnxSize,
                    expectedSha256 = option.decoderSha256,
                ),
                DownloadItem(
                    url = option.joinerUrl,
                    path = joinerPath,
                    label = "Joiner Structure",
                    expectedSize = option.joinerSizeBytes ?: if (hasExternalWeights) 26_000_000L else 15_000_000L,
                    integrityExpectedSize = option.joinerSizeBytes,
                    minSize = minOnnxSize,
                    expectedSha256 = option.joinerSha256,
                ),
                DownloadItem(
                    url = option.tokensUrl,
                    path = tokensPath,
                    label = "Tokens",
                    expectedSize = option.tokensSizeBytes ?: 400_000L,
                    integrityExpectedSize = option.tokensSizeBytes,
                    minSize = minimumTokensSizeBytes,
                    expectedSha256 = option.tokensSha256,
                ),
            )

            // Add external shards for downloading
            option.additionalFiles.forEach { item ->
                items += DownloadItem(
                    url = item.url,
                    path = modelDirectory.resolve(item.fileName),
                    label = item.fileName,
                    expectedSize = item.expectedSizeBytes,
                    integrityExpectedSize = item.expectedSizeBytes,
                    minSize = item.minSizeBytes,
                    expectedSha256 = item.sha256,
                )
            }

            // All items are passed, but runDownloads downloads only those that fail validation.
            runDownloads(items, onProgress)
        }
        // Runs on every successful pass, whether or not anything was downloaded, and any exception
        // it throws is turned into Result.failure.
        ensureBundledParakeetBpeVocab(
            modelDirectoryPath = modelDirectory.toString(),
            modelVersion = option.version,
        )

        Result.success(
            ParakeetResolvedPaths(
                encoder = encoderPath,
                decoder = decoderPath,
                joiner = joinerPath,
                tokens = tokensPath,
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Validates with integrityExpectedSize rather than expectedSize, so progress fallbacks never
     * act as size hints.
     */
    private suspend fun isValid(item: DownloadItem): Boolean {
        return checkFileValid(
            path = item.path,
            expectedHint = item.integrityExpectedSize,
            expectedSha256 = item.expectedSha256,
            minSize = item.minSize,
        )
    }

    private suspend fun runDownloads(
        downloads: List<DownloadItem>,
        onProgress: suspend (ParakeetLocalSetupEvent) -> Unit,
    ) {
        // The total includes items that are already valid, so progress starts at their share; for
        // example, 400 of 1000 weighted bytes already present makes the first report 0.4.
        val totalExpectedBytes = downloads.sumOf { it.expectedSize }
        var completedBytes = 0L

        for (item in downloads) {
            if (isValid(item)) {
                completedBytes += item.expectedSize
                continue
            }

            // The old file is deleted and its verification marker cleared before downloading, so a
            // stale hash confirmation cannot vouch for the new file.
            fileSystem.delete(item.path, mustExist = false)
            verificationMarkers.invalidate(item.path)
            // The parent directory is created because the download destination may be nested below
            // the model directory.
            item.path.parent?.let(fileSystem::createDirectories)
            onProgress(
                ParakeetLocalSetupEvent(
                    state = ParakeetLocalSetupState.DOWNLOADING,
                    progressFraction = (completedBytes.toDouble() / totalExpectedBytes).coerceIn(0.0, 1.0).toFloat(),
                    message = "Preparing to download: ${item.label}",
                    bytesDownloaded = completedBytes,
                    totalBytes = totalExpectedBytes,
                    artifactId = item.label,
                )
            )

            downloadFile(
                url = item.url,
                destination = item.path,
                label = item.label,
                completedBytes = completedBytes,
                totalExpectedBytes = totalExpectedBytes,
                expectedSizeBytes = item.integrityExpectedSize,
                expectedSha256 = item.expectedSha256,
                onProgress = onProgress,
            )

            // Checks the finished file again; if it fails, require throws and stops the remaining
            // downloads, and the caller reports this as Result.failure.
            require(isValid(item)) {
                "${item.label} failed size or SHA-256 verification"
            }

            // Progress advances by the item's weight, not by the bytes actually written, so the
            // next item's reports start from a consistent base.
            completedBytes += item.expectedSize
        }
    }

    /**
     * Audited verification checking of target files using size hints and verification markers.
     */
    private suspend fun checkFileValid(
        path: Path,
        expectedHint: Long?,
        expectedSha256: String?,
        minSize: Long
    ): Boolean {
        if (!fileSystem.exists(path)) return false
        
        // If reading metadata fails, the size is taken as 0, which then fails any positive
        // minimum.
        val size = runCatching { fileSystem.metadata(path).size }.getOrNull() ?: 0L
        if (size < minSize) return false
        
        // Reject files much smaller than the size hint, if one is provided
        if (expectedHint != null && expectedHint > 0) {
            // For example, a 600_000_000-byte hint gives a lower bound of 420_000_000 bytes; a
            // null or non-positive hint skips this check.
            val lowerBound = (expectedHint * hintedSizeLowerBoundRatio).toLong()
            if (size < lowerBound) {
                return false // File is smaller than expected by more than 30%
            }
        }

        // Return true if size checks out and verification markers confirm the SHA-256 hash
        if (!expectedSha256.isNullOrBlank()) {
            // A non-blank hash is only accepted when the verification markers confirm it for this
            // path; size alone is not enough.
            val shaMatches = verificationMarkers.matchesSha256(path, expectedSha256)
            return if (shaMatches) {
                true
            } else {
                // SHA-256 not confirmed: do not trust the file
                false
            }
        }

        // With no hash given, passing the existence and size checks is enough.
        return true
    }

    private suspend fun downloadFile(
        url: String,
        destination: Path,
        label: String,
        completedBytes: Long,
        totalExpectedBytes: Long,
        expectedSizeBytes: Long?,
        expectedSha256: String?,
        onProgress: suspend (ParakeetLocalSetupEvent) -> Unit,
    ) {
        // REPLACE overwrites any leftover file, and a checksum spec is attached only for a
        // non-blank hash, so the download manager also verifies integrity.
        val request = DownloadRequest(
            url = url,
            destination = DownloadDestination.File(destination),
            overwritePolicy = OverwritePolicy.REPLACE,
            expectedSizeBytes = expectedSizeBytes,
            checksum = expectedSha256
                ?.takeIf { it.isNotBlank() }
                ?.let { ChecksumSpec(algorithm = ChecksumAlgorithm.SHA_256, value = it) },
            segmentation = if ((expectedSizeBytes ?: 0L) >= 512L * 1024L * 1024L) {
                // Known sizes of at least 536_870_912 bytes use a single segment; an unknown size
                // counts as 0 and gets Auto.
                DownloadSegmentation.Single
            } else {
                DownloadSegmentation.Auto
            },
        )
        val task = enqueueDownload(request)
        // coroutineScope waits for its children, so the progress collector must be cancelled in
        // finally, or the scope would not return while the progress flow stays open.
        coroutineScope {
            // Report overall progress while the task runs
            val progressJob = launch {
                // Task progress is offset by the bytes already completed; with 600 done, 200
                // downloaded and a total of 1000, the reported fraction is 0.8.
                task.progress.collect { progress ->
                    val downloadedBytes = completedBytes + progress.bytesDownloaded
                    onProgress(
                        ParakeetLocalSetupEvent(
                            state = ParakeetLocalSetupState.DOWNLOADING,
                            progressFraction = (downloadedBytes.toDouble() / totalExpectedBytes).coerceIn(0.0, 1.0).toFloat(),
                            message = "Downloading: $label",
                            bytesDownloaded = downloadedBytes,
                            totalBytes = totalExpectedBytes,
                            artifactId = label,
                        )
                    )
                }
            }
            try {
                // Waits for the download to finish; if it fails, the exception propagates after
                // the progress job is cancelled.
                (task.await() as? DownloadResult.Failure)?.let { error("$label download failed: ${it.failure}") }
            } finally {
                progressJob.cancel()
            }
        }
    }

    /**
     * expectedSize is always non-null and only weights progress; integrityExpectedSize, minSize
     * and expectedSha256 feed the validity checks and the download request.
     */
    private data class DownloadItem(
        val url: String,
        val path: Path,
        val label: String,
        val expectedSize: Long,
        val integrityExpectedSize: Long?,
        val minSize: Long,
        val expectedSha256: String?,
    )
}
