/*
 * Implements the SpeechToText contract on top of an SttOrchestrator built from the platform's
 * engine and microphone, and publishes one state flow seeded with a built-in model catalog. A
 * recording is stopped in two phases, each under recordingMutex. The first stops capture and
 * stores a token for this call. Any pending model preparation is then awaited outside the lock,
 * and the second phase rechecks the token before the captured audio is transcribed. Every path
 * that abandons the stop cancels the preparation and the orchestrator's recording, so no capture
 * is left pending.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import java.util.concurrent.CancellationException
import kotlin.concurrent.Volatile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Every collaborator has a default, so callers can build it with no arguments while other code
 * passes its own services, catalog, file system or installer.
 */
internal class DefaultSpeechToText(
    private val platformServices: SttPlatformServices = createPlatformServices(),
    private val catalog: List<SpeechModel> = defaultCatalog,
    private val modelFileSystem: ModelFileSystem = PlatformModelFileSystem,
    private val modelInstaller: ModelInstaller = HttpModelInstaller(),
) : SpeechToText {
    /**
     * The orchestrator's recording phase is the only check on whether a stop request is allowed.
     */
    private val orchestrator = SttOrchestrator(
        engine = platformServices.engine,
        microphone = platformServices.microphone,
    )
    private val sessionMutex = Mutex()
    private val recordingMutex = Mutex()
    /**
     * The initial empty state exists only until the init block replaces it with the catalog and
     * platform support.
     */
    private val mutableState = MutableStateFlow(SpeechToTextState())
    @Volatile
    private var closed = false

    private var selectedModel: SpeechModel? = null
    private var installedModels: Set<SpeechModel> = emptySet()
    private var preparedModel: SpeechModel? = null
    private var modelConfiguration: LocalSpeechModelConfiguration? = null
    @Volatile
    private var recordingPreparation: Deferred<SpeechOutcome<SpeechModel>>? = null
    /**
     * Token of the stop currently waiting on preparation, or null when no stop is waiting. It is
     * compared by identity, so only the call that set it can claim or release it.
     */
    private var pendingRecordingStop: Any? = null

    init {
        mutableState.value = SpeechToTextState(
            availableModels = catalog,
            platformSupport = PlatformSpeechSupport(
                microphoneCapture = platformServices.microphone.isSupported,
                localTranscription = false,
                keyboardInjection = false,
            ),
            microphonePermission = if (platformServices.microphone.isSupported) {
                // With a supported microphone the permission starts as Unknown; otherwise it is
                // Unsupported from the start.
                MicrophonePermissionState.Unknown
            } else {
                MicrophonePermissionState.Unsupported
            },
        )
    }

    override val state: StateFlow<SpeechToTextState> = mutableState.asStateFlow()


    override suspend fun stopListening(
        options: SttTranscribeOptions,
    ): SpeechOutcome<SttTranscriptionResult> {
        // Identifies this stop request so a later cancel or restart can tell it apart.
        val stopToken = Any()
        var preparation: Deferred<SpeechOutcome<SpeechModel>>?
        val audioPath = recordingMutex.withLock {
            if (closed) return closedFailure()
            if (orchestrator.state.value.recording.phase != SttRecordingPhase.RECORDING) {
                return failure(
                    SpeechToTextErrorCode.INVALID_STATE,
                    "No microphone recording is active.",
                )
            }
            // Published before capture stops, so observers see Stopping even if stopping fails or
            // is cancelled.
            mutableState.update { it.copy(recordingState = SpeechRecordingState.Stopping) }
            val capturedPath = try {
                orchestrator.stopRecordingCapture()
            } catch (error: CancellationException) {
                // If the caller is cancelled mid-stop, no transcription will follow, so the
                // preparation is dropped before the cancellation propagates.
                recordingPreparation?.cancel()
                recordingPreparation = null
                throw error
            }
            capturedPath.getOrElse { error ->
                recordingPreparation?.cancel()
                recordingPreparation = null
                return SpeechOutcome.Failure(
                    error.toPublicError(
                        SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                        "Unable to finish microphone capture.",
                    ),
                )
            }.also {
                // The token and a snapshot of the preparation are taken while still under the
                // lock, so they match the capture just stopped.
                pendingRecordingStop = stopToken
                preparation = recordingPreparation
            }
        }
        var preparationCompleted = false
        try {
            // Awaited outside the lock so that a cancel or restart can take recordingMutex
            // meanwhile. A null preparation gives a null result, which is not a Failure, so
            // transcription goes ahead directly.
            val preparedModel = preparation?.await()
            return recordingMutex.withLock {
                // From here on, a cancellation means transcription was already under way, so the
                // catch block rethrows it instead of releasing the recording.
                preparationCompleted = true
                if (closed) return closedFailure()
                // If another operation cleared or replaced the token while preparation was
                // awaited, this stop no longer owns the recording and must not transcribe it.
                if (pendingRecordingStop !== stopToken) {
                    return failure(
                        SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                        "Recording was cancelled before transcription.",
                    )
                }
                pendingRecordingStop = null
                recordingPreparation = null
                if (preparedModel is SpeechOutcome.Failure) {
                    // A failed preparation leaves nothing to transcribe with, so the captured
                    // recording is discarded before the failure is returned as-is.
                    orchestrator.cancelRecording()
                    return preparedModel
                }
                orchestrator.transcribeCapturedRecording(audioPath, options).toOutcome(
                    failureCode = SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                    failureMessage = "Unable to finish microphone transcription.",
                )
            }
        } catch (error: CancellationException) {
            if (!preparationCompleted) {
                // Release the pending recording even though this coroutine is being cancelled.
                withContext(NonCancellable) {
                    recordingMutex.withLock {
                        // The release runs only if this call still owns the stop; a later stop or
                        // cancel that took over keeps its own state.
                        if (pendingRecordingStop === stopToken) {
                            pendingRecordingStop = null
                            recordingPreparation?.cancel()
                            recordingPreparation = null
                            orchestrator.cancelRecording()
                        }
                    }
                }
                // Throws if the caller itself was cancelled. If the exception came from the
                // awaited preparation being cancelled while the caller stays active, the call
                // returns a failure instead.
                currentCoroutineContext().ensureActive()
                return failure(
                    SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                    "Model preparation was cancelled before transcription.",
                )
            }
            // Cancellation during transcription propagates unchanged; the token and preparation
            // were already cleared at that point.
            throw error
        }
    }

}

/**
 * Each platform target supplies its own actual implementation returning a String.
 */
internal expect fun createRecordingFile(): String

/**
 * Default list given to the constructor and published as availableModels. The first entry is the
 * only one marked recommended. Each SpeechModelFile pairs the relativePath the file gets with the
 * archiveEntry it is read from. Two entries also set a baseDirectory.
 */
private val defaultCatalog = listOf(
    SpeechModel(
        id = "sherpa-onnx-whisper-turbo",
        name = "Whisper Turbo (q8_0, multilingual)",
        description = "Multilingual Whisper turbo ONNX model.",
        downloadUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-turbo.tar.bz2",
        sizeLabel = "209 MB (1 file)",
        format = SpeechModelFormat.ZIP_ARCHIVE,
        engine = SpeechEngineType.NATIVE,
        isRecommended = true,
        paths = SpeechModelPaths(
            files = listOf(
                SpeechModelFile("turbo-encoder.onnx", "turbo-encoder.int8.onnx"),
                SpeechModelFile("turbo-decoder.onnx", "turbo-decoder.int8.onnx"),
                SpeechModelFile("turbo-tokens.txt", "turbo-tokens.txt"),
            ),
        ),
    ),
    SpeechModel(
        id = "sherpa-onnx-vosk-small",
        name = "Vosk Small EN 0.15",
        description = "Small English model for first-run and constrained devices.",
        downloadUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/vosk-model-small-en-us-0.15.tar.bz2",
        sizeLabel = "111 MB (1 file)",
        format = SpeechModelFormat.ZIP_ARCHIVE,
        engine = SpeechEngineType.NATIVE,
        paths = SpeechModelPaths(
            files = listOf(
                SpeechModelFile("vosk-am.onnx", "model.onnx"),
                SpeechModelFile("vosk-tokens.txt", "tokens.txt"),
            ),
            baseDirectory = "vosk-model-small-en-us-0.15/",
        ),
    ),
    SpeechModel(
        id = "sherpa-onnx-whisper-tiny",
        name = "Whisper Tiny (q8_0, multilingual)",
        description = "Small multilingual Whisper ONNX model.",
        downloadUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-tiny.tar.bz2",
        sizeLabel = "77 MB (1 file)",
        format = SpeechModelFormat.ZIP_ARCHIVE,
        engine = SpeechEngineType.NATIVE,
        paths = SpeechModelPaths(
            files = listOf(
                SpeechModelFile("tiny-encoder.onnx", "tiny-encoder.int8.onnx"),
                SpeechModelFile("tiny-decoder.onnx", "tiny-decoder.int8.onnx"),
                SpeechModelFile("tiny-tokens.txt", "tiny-tokens.txt"),
            ),
        ),
    ),
    SpeechModel(
        id = "sherpa-onnx-sense-voice",
        name = "SenseVoice Multilingual",
        description = "Multilingual SenseVoice model with prepped files from the sherpa-onnx release.",
        downloadUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17.tar.bz2",
        sizeLabel = "246 MB (archive, 1 file)",
        format = SpeechModelFormat.ZIP_ARCHIVE,
        engine = SpeechEngineType.NATIVE,
        paths = SpeechModelPaths(
            files = listOf(
                SpeechModelFile(
                    relativePath = "sense-voice.onnx",
                    archiveEntry = "model.int8.onnx",
                ),
                SpeechModelFile(
                    relativePath = "sense-voice-tokens.txt",
                    archiveEntry = "tokens.txt",
                ),
            ),
            baseDirectory = "sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17/",
        ),
    ),
)
