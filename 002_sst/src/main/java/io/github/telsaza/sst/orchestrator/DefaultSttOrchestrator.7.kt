/*
 * Runs live speech-to-text from the recorder. Each capture gets a PCM queue feeding the engine and
 * a bounded event channel feeding the caller, both owned by one session object held in a volatile
 * field. The caller gets a flow of events, while the final result goes to a deferred. Failures end
 * the channel and go through releaseFailedLiveSession.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttPcmChunkQueue
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * engine decodes the audio, config gives the capture sample rate and channel count, and scope runs
 * the decoding job and the release of failed sessions.
 */
public class DefaultSttOrchestrator(
    private val engine: SttEnginePort,
    private val config: SttOrchestratorConfig,
    private val scope: CoroutineScope
) : SttOrchestrator {

    @Volatile
    private var activeModel: SttEngineResolvedModel? = null

    /**
     * Holds at most one capture at a time. It is set before recording starts and cleared here only
     * when recording fails to start.
     */
    @Volatile
    private var liveStreamingSession: LiveStreamingSession? = null

    @Volatile
    private var textTransforms: List<SttTextTransform> = emptyList()

    @Volatile
    private var activeProfile: SttDictationProfile? = null

    @Volatile
    private var preferredLanguageOverride: String? = null

    override suspend fun startRecordingStreaming(
        options: SttTranscribeOptions
    ): Result<Flow<SttTranscriptionEvent>> {
        return try {
            // A second start while a session exists fails with Result.failure, not an exception.
            check(liveStreamingSession == null) {
                "A live streaming recording is already active"
            }
            val model = activeModel
                ?: error("No active model. Prepare a streaming model before capture.")
            check(model.executionMode != SttExecutionMode.BATCH) {
                "Model '${model.displayName}' does not support live streaming"
            }
            val profile = activeProfile
            // The language hint comes from the options first, then the active profile, then the
            // override. For example, a null hint with a profile hint of "es" gives "es".
            val effectiveOptions = options.copy(
                languageHint = options.languageHint ?: profile?.languageHint ?: preferredLanguageOverride
            )
            // Global transforms run first, then the profile's transforms.
            val effectiveTransforms = textTransforms + (profile?.textTransforms ?: emptyList())
            val pcmQueue = SttPcmChunkQueue(LiveStreamingPcmQueueCapacity)
            // DROP_OLDEST means a slow collector loses older events instead of blocking the
            // engine. Combined with trySend, the decoder never suspends on delivery.
            val eventChannel = Channel<SttTranscriptionEvent>(
                capacity = LiveStreamingEventCapacity,
                onBufferOverflow = BufferOverflow.DROP_OLDEST
            )
            val result = CompletableDeferred<Result<SttTranscriptionResult>>()
            var ownSession: LiveStreamingSession? = null
            // The job is lazy so the session is registered before collection starts.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                var failure: Throwable? = null
                var terminalSeen = false
                try {
                    engine.transcribePcmStreaming(
                        model = model,
                        chunks = pcmQueue.chunks,
                        sampleRateHz = config.captureSampleRateHz,
                        channels = config.captureChannels,
                        options = effectiveOptions
                    ).collect { engineEvent ->
                        val event = engineEvent.withTextTransforms(effectiveTransforms)
                        eventChannel.trySend(event)
                        when (event) {
                            is SttTranscriptionEvent.Completed -> {
                                terminalSeen = true
                                result.complete(Result.success(event.result))
                            }

                            is SttTranscriptionEvent.Failed -> {
                                terminalSeen = true
                                val error = event.exception?.let { SttSdkException(event.error, it) }
                                    ?: SttSdkException(event.error)
                                failure = error
                                result.complete(Result.failure(error))
                            }

                            else -> Unit
                        }
                    }
                    // If the engine flow ends with neither Completed nor Failed, it is treated as
                    // a failure, so the deferred always completes and the caller always sees a
                    // Failed event.
                    if (!terminalSeen) {
                        val error = IllegalStateException(
                            "Live streaming decoder ended without a result"
                        )
                        failure = error
                        result.complete(Result.failure(error))
                        eventChannel.trySend(error.toLiveStreamingFailedEvent())
                    }
                } catch (cancellation: CancellationException) {
                    // On cancellation the deferred is cancelled rather than completed with a
                    // failure, and the cancellation is rethrown so the job ends as cancelled.
                    result.cancel(cancellation)
                    throw cancellation
                } catch (error: Throwable) {
                    failure = error
                    result.complete(Result.failure(error))
                    eventChannel.trySend(error.toLiveStreamingFailedEvent())
                } finally {
                    // Closing the channel ends the caller's flow on every path. A recorded failure
                    // is attached to the session and released in a separate coroutine on scope.
                    eventChannel.close()
                    ownSession?.let { session ->
                        failure?.let { error ->
                            session.failure = error
                            scope.launch {
                                releaseFailedLiveSession(session, error)
                            }
                        }
                    }
                }
            }
            val session = LiveStreamingSession(
                pcmQueue,
                eventChannel,
                result,
                job
            )
            // ownSession is assigned before job.start() so the job's finally block always sees the
            // session it belongs to.
            ownSession = session
            liveStreamingSession = session
            job.start()
            // If recording cannot start, everything is torn down: the session is unregistered, the
            // queue and job are cancelled, and the channel is closed with the error, which is
            // rethrown and becomes Result.failure below.
            try {
                startRecordingInternal(pcmQueue).getOrThrow()
            } catch (error: Throwable) {
                liveStreamingSession = null
                pcmQueue.cancel(error)
                job.cancel()
                eventChannel.close(error)
                throw error
            }
            // A decoder failure that was already recorded on the session before recording started
            // is released here as well.
            session.failure?.let { error ->
                releaseFailedLiveSession(session, error)
            }
            // receiveAsFlow shares one channel, so each event reaches only one collector.
            Result.success(eventChannel.receiveAsFlow())
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown, not wrapped in a Result, so structured cancellation still
            // works.
            throw cancellation
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    companion object {
        /**
         * Up to 32 PCM chunks are buffered between the recorder and the engine, and up to 16
         * events are buffered for the caller.
         */
        private const val LiveStreamingPcmQueueCapacity = 32
        private const val LiveStreamingEventCapacity = 16
    }

}
