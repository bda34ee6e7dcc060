/*
 * Turns a finished recording into text. It waits on any pending model preparation, validates the
 * WAV file, then takes the text from a live streaming session, from in-memory PCM or from the file
 * on disk. It then applies text transforms, publishes diagnostics and state, and routes the result
 * to an output sink and a feedback cue. Settings live in volatile fields that each call reads
 * once, and the pending preparation deferred is read under a mutex. Any failure along the way is
 * passed to failRecording along with the last known model.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.audio.capture.SttCapturedPcmProvider
import io.github.telsaza.sst.audio.capture.SttWhisperWavValidator
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttFeedbackCue
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionResult
import kotlin.Result
import kotlin.time.Clock
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultSttOrchestrator(
    private val adapters: SttPlatformAdapters,
    private val engine: SttEnginePort,
    private val config: SttOrchestratorConfig,
    private val eventSink: SttEventSink,
) : SttOrchestrator {
    /**
     * Guards activePrepareDeferred, which is not volatile; in this method it is only read while
     * this lock is held.
     */
    private val setupMutex = Mutex()
    private val _state = MutableStateFlow(SttOrchestratorState())
    @Volatile private var activeModel: SttEngineResolvedModel? = null
    private var activePrepareDeferred: Deferred<Result<Unit>>? = null
    @Volatile private var textTransforms: List<SttTextTransform> = emptyList()
    @Volatile private var outputSink: SttOutputSink? = null
    @Volatile private var activeProfile: SttDictationProfile? = null
    @Volatile private var feedbackPlayer: SttFeedbackPlayer? = null
    @Volatile private var liveStreamingSession: LiveStreamingSession? = null
    @Volatile private var preferredLanguageOverride: String? = null

    companion object

    // Runs one recorded clip through validation, the engine, text transforms, state updates and feedback.
    override suspend fun transcribeCapturedRecording(
        audioPath: String,
        options: SttTranscribeOptions,
    ): Result<SttTranscriptionResult> {
        // Captured before runCatching so that failRecording still gets a model when an early step
        // throws; it is refreshed once the active model is confirmed.
        var diagnosticModel = activeModel
        return runCatching {
            // Wait for model preparation if it is still in progress.
            setupMutex.withLock { activePrepareDeferred }?.await()?.getOrThrow()

            // If preparation failed, the await above has already thrown its error; this line only
            // catches the case where no model was ever made active.
            val model = activeModel ?: error("No active model")
            diagnosticModel = model
            // Validation runs before any engine work, so a bad file fails without a WavValidated
            // or RecordingSaved event.
            val wavInfo = SttWhisperWavValidator.validateWhisperInputFile(audioPath)
            eventSink.emit(
                SttDiagnosticEvent.WavValidated(
                    path = audioPath,
                    sampleRateHz = wavInfo.sampleRateHz,
                    channels = wavInfo.channels,
                    bitsPerSample = wavInfo.bitsPerSample,
                    dataSizeBytes = wavInfo.dataSizeBytes,
                    durationMs = wavInfo.durationMs,
                ),
            )
            eventSink.emit(SttDiagnosticEvent.RecordingSaved(path = audioPath))

            val profile = activeProfile
            // The first non-null hint wins. For example, options null, profile "es" and override
            // "en" gives "es".
            val effectiveLanguageHint = options.languageHint
                ?: profile?.languageHint
                ?: preferredLanguageOverride
            val effectiveOptions = options.copy(languageHint = effectiveLanguageHint)

            val audio = adapters.audioCapture
            val liveSession = liveStreamingSession
            // PCM is used only when the config prefers it and the engine supports it for this
            // model. If the capture adapter is not a SttCapturedPcmProvider, the value is null and
            // the file path is used instead.
            val capturedPcm = if (
                config.preferInMemoryPcm &&
                engine.supportsInMemoryPcm(model)
            ) {
                (audio as? SttCapturedPcmProvider)?.takeCapturedPcm()
            } else {
                null
            }

            val transcriptionStartedAt = Clock.System.now().toEpochMilliseconds()
            val transcribed =
                when {
                    // A live session takes priority over both other sources, and its stored result
                    // is awaited rather than transcribing again.
                    liveSession != null ->
                        liveSession.result.await().getOrThrow()
                    capturedPcm != null ->
                        engine.transcribePcm(
                            info = model,
                            pcm16Le = capturedPcm.pcm16Le,
                            sampleRateHz = capturedPcm.sampleRateHz,
                            channels = capturedPcm.channels,
                            options = effectiveOptions,
                        ).getOrThrow()
                    else ->
                        engine.transcribe(
                            modelArtifacts = model,
                            audioFilePath = audioPath,
                            options = effectiveOptions,
                        ).getOrThrow()
                }
            val transcriptionCompletedAt = Clock.System.now().toEpochMilliseconds()

            // Global transforms run before the profile's. For example, [trim] then [uppercase]
            // turns " hi" into "hi" and then "HI".
            val effectiveTransforms = textTransforms + (profile?.textTransforms ?: emptyList())
            val transformed =
                if (liveSession != null) {
                    transcribed
                } else {
                    transcribed.copy(
                        text = effectiveTransforms.fold(transcribed.text) { acc, t -> t.apply(acc) },
                    )
                }

            // Cleared only after its result is consumed, so the next recording does not reuse a
            // finished session.
            if (liveSession != null) {
                liveStreamingSession = null
            }

            // Timing covers only the transcription step. For example, a start of 1000 and a
            // completion of 1450 gives elapsedMs 450.
            eventSink.emit(
                SttDiagnosticEvent.TranscriptionCompleted(
                    modelId = model.id,
                    engineId = model.engineId,
                    backend = model.selectedInferenceBackend,
                    audioPath = audioPath,
                    durationMs = wavInfo.durationMs,
                    startedAtEpochMs = transcriptionStartedAt,
                    completedAtEpochMs = transcriptionCompletedAt,
                    elapsedMs = transcriptionCompletedAt - transcriptionStartedAt,
                    textLength = transformed.text.length,
                    segmentCount = transformed.segments.size,
                ),
            )

            // A success returns the UI to IDLE and clears any error left by an earlier attempt.
            _state.update { s ->
                s.copy(
                    recordingUiState = SttRecordingUiState(SttRecordingPhase.IDLE),
                    lastText = transformed.text,
                    lastResult = transformed,
                    lastError = null,
                    lastAudioPath = audioPath,
                )
            }

            // A profile sink overrides the default sink; if neither is set, no output is emitted
            // but the feedback cue still plays.
            val sink = profile?.outputSink ?: outputSink
            // Blank text, including whitespace only, is still returned and stored, but it goes to
            // no sink and plays NoResult.
            if (transformed.text.isNotBlank()) {
                sink?.emit(transformed)
                feedbackPlayer?.play(SttFeedbackCue.Done)
            } else {
                feedbackPlayer?.play(SttFeedbackCue.NoResult)
            }
            transformed
        }.getOrElse { err -> failRecording(err, diagnosticModel, audioPath) }
    }
}
