/*
 * Working replacement for the download manager io.github.telsaza.yukitoki.manager, which no
 * registry serves: only the members the engines call. A request is downloaded over HTTP through
 * the given ktor client into a temporary file beside its destination, its SHA-256 is checked when
 * the request names one, and the file is then moved into place. State snapshots and byte progress
 * are published while the bytes arrive.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapNotNull
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * enqueue runs each request as its own async job under a supervisor job on the IO dispatcher, so
 * one failed download leaves the others running. close cancels every task, and closes the client
 * only when the no-argument create() built it. A task streams the body into name.part beside the
 * destination and hashes it with SHA-256, whatever algorithm the checksum names. It publishes a
 * Running snapshot per chunk, with Content-Length (else expectedSizeBytes) as the total. Any
 * checksum given is compared as hex, ignoring case. Errors become Failure, and a cancelled task's
 * await gives Cancelled.
 */
class DownloadManager private constructor(
    private val httpClient: HttpClient,
    scope: CoroutineScope,
    private val ownsClient: Boolean,
) {
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val tasksScope = CoroutineScope(scope.coroutineContext + job + Dispatchers.IO)

    fun enqueue(request: DownloadRequest): DownloadTask {
        val task = DownloadTask()
        task.deferred = tasksScope.async { task.run(httpClient, request) }
        return task
    }

    fun close() {
        job.cancel()
        if (ownsClient) httpClient.close()
    }

    companion object {
        /** A manager with its own client on ktor's Java engine, closed by [close]. */
        fun create(): DownloadManager =
            DownloadManager(HttpClient(Java), CoroutineScope(SupervisorJob()), ownsClient = true)

        fun create(httpClient: HttpClient, scope: CoroutineScope): DownloadManager =
            DownloadManager(httpClient, scope, ownsClient = false)
    }
}

data class DownloadRequest(
    val url: String,
    val destination: DownloadDestination,
    val overwritePolicy: OverwritePolicy = OverwritePolicy.REPLACE,
    val expectedSizeBytes: Long? = null,
    val checksum: ChecksumSpec? = null,
    val segmentation: DownloadSegmentation = DownloadSegmentation.Auto,
)

sealed interface DownloadDestination {
    data class File(val path: Path) : DownloadDestination
}

enum class OverwritePolicy { REPLACE }

enum class ChecksumAlgorithm { SHA_256 }

data class ChecksumSpec(val algorithm: ChecksumAlgorithm, val value: String)

/** How a download is split into ranges; this replacement fetches every file as one stream. */
sealed interface DownloadSegmentation {
    data object Single : DownloadSegmentation

    data object Auto : DownloadSegmentation
}

data class DownloadProgress(val bytesDownloaded: Long, val totalBytes: Long?) {
    val fraction: Double? get() = totalBytes?.takeIf { it > 0 }?.let { bytesDownloaded.toDouble() / it }
}

sealed interface DownloadState {
    data object Queued : DownloadState

    data class Running(val progress: DownloadProgress) : DownloadState

    data object Completed : DownloadState

    data class Failed(val failure: String) : DownloadState

    data object Cancelled : DownloadState
}

data class DownloadSnapshot(val state: DownloadState)

sealed interface DownloadResult {
    data class Success(val path: Path) : DownloadResult

    data class Failure(val failure: String) : DownloadResult

    data object Cancelled : DownloadResult
}

class DownloadTask internal constructor() {
    private val snapshots = MutableStateFlow<DownloadSnapshot?>(DownloadSnapshot(DownloadState.Queued))
    internal lateinit var deferred: Deferred<DownloadResult>

    val state: StateFlow<DownloadSnapshot?> = snapshots

    val progress: Flow<DownloadProgress> = snapshots.mapNotNull { (it?.state as? DownloadState.Running)?.progress }

    suspend fun await(): DownloadResult = try {
        deferred.await()
    } catch (cancelled: CancellationException) {
        if (deferred.isCancelled) DownloadResult.Cancelled else throw cancelled
    }

    fun cancel() {
        deferred.cancel()
        snapshots.value = DownloadSnapshot(DownloadState.Cancelled)
    }

    internal suspend fun run(httpClient: HttpClient, request: DownloadRequest): DownloadResult {
        val fileSystem = FileSystem.SYSTEM
        val destination = (request.destination as DownloadDestination.File).path
        val temporary = destination.parent!! / "${destination.name}.part"
        val result = try {
            destination.parent?.let { fileSystem.createDirectories(it) }
            httpClient.prepareGet(request.url).execute { response ->
                if (!response.status.isSuccess()) {
                    return@execute DownloadResult.Failure("HTTP ${response.status.value} for ${request.url}")
                }
                val total = response.contentLength() ?: request.expectedSizeBytes
                val digest = MessageDigest.getInstance("SHA-256")
                val channel = response.bodyAsChannel()
                val buffer = ByteArray(64 * 1024)
                var downloaded = 0L
                snapshots.value = DownloadSnapshot(DownloadState.Running(DownloadProgress(0L, total)))
                fileSystem.sink(temporary).buffer().use { sink ->
                    while (true) {
                        val read = channel.readAvailable(buffer, 0, buffer.size)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        snapshots.value = DownloadSnapshot(DownloadState.Running(DownloadProgress(downloaded, total)))
                    }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                val expected = request.checksum?.value?.trim()
                if (expected != null && !expected.equals(actual, ignoreCase = true)) {
                    DownloadResult.Failure("SHA-256 mismatch for ${request.url}: expected $expected, got $actual")
                } else {
                    if (request.overwritePolicy == OverwritePolicy.REPLACE) fileSystem.delete(destination, mustExist = false)
                    fileSystem.atomicMove(temporary, destination)
                    DownloadResult.Success(destination)
                }
            }
        } catch (cancelled: CancellationException) {
            fileSystem.delete(temporary, mustExist = false)
            throw cancelled
        } catch (error: Exception) {
            DownloadResult.Failure("${error::class.simpleName}: ${error.message} (${request.url})")
        }
        if (result !is DownloadResult.Success) fileSystem.delete(temporary, mustExist = false)
        snapshots.value = DownloadSnapshot(
            when (result) {
                is DownloadResult.Success -> DownloadState.Completed
                is DownloadResult.Failure -> DownloadState.Failed(result.failure)
                DownloadResult.Cancelled -> DownloadState.Cancelled
            }
        )
        return result
    }
}
