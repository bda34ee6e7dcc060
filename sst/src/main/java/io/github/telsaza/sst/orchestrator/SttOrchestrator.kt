/*
 * Declares the public contract for driving speech-to-text. It covers the model catalog and model
 * choice, preparation, recording, transcription of files and captures, and runtime settings, with
 * progress exposed as one observable state. Recording can end in one call with
 * stopRecordingAndTranscribe, or in two steps by stopping capture first and then transcribing the
 * capture. Most suspending operations report failure through Result rather than by throwing to the
 * caller. Setters are plain functions, and a nullable argument is accepted where a component can
 * be removed.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttPreparationMode
import io.github.telsaza.sst.audio.capture.SttAudioProcessingConfig
import io.github.telsaza.sst.audio.capture.SttInputDevice
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

public interface SttOrchestrator {
    /**
     * Callers observe catalog, selection and recording progress here instead of polling.
     */
    public val state: StateFlow<SttOrchestratorState>

    public suspend fun refreshCatalog()
    public suspend fun selectModel(modelId: String)
    /**
     * Preparation defaults to SAFE mode unless the caller asks for another mode.
     */
    public suspend fun prepareModel(
        modelId: String,
        mode: SttPreparationMode = SttPreparationMode.SAFE,
    ): Result<Unit>
    public suspend fun startRecording(): Result<Unit>
    /**
     * Returns a flow of transcription events wrapped in a Result, so failing to start is reported
     * separately from the events the flow emits.
     */
    public suspend fun startRecordingStreaming(
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<Flow<SttTranscriptionEvent>>
    public suspend fun stopRecordingAndTranscribe(
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<SttTranscriptionResult>
    /**
     * Ends capture without transcribing and yields a String, leaving transcription to a later
     * call.
     */
    public suspend fun stopRecordingCapture(): Result<String>
    public suspend fun transcribeCapturedRecording(
        audioPath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<SttTranscriptionResult>
    public suspend fun transcribeFile(
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Result<SttTranscriptionResult>
    /**
     * Not suspending and not wrapped in Result, so events are delivered only by collecting the
     * returned flow.
     */
    public fun transcribeFileStreaming(
        audioAbsolutePath: String,
        options: SttTranscribeOptions = SttTranscribeOptions(),
    ): Flow<SttTranscriptionEvent>
    public suspend fun cancelRecording(): Result<Unit>
    /**
     * Measures the currently selected model on a sample file, on the CPU backend unless another
     * backend is given.
     */
    public suspend fun benchmarkSelectedModel(
        sampleAudioPath: String,
        backend: SttInferenceBackend = SttInferenceBackend.CPU,
    ): Result<SttBenchmarkResult>
    public suspend fun listInputDevices(): List<SttInputDevice>
    public suspend fun selectInputDevice(deviceId: String): Result<Unit>
    public fun setAudioProcessing(config: SttAudioProcessingConfig)
    public fun setTextTransforms(transforms: List<SttTextTransform>)
    /**
     * Passing null removes the sink, and setActiveProfile likewise accepts null.
     */
    public fun setOutputSink(sink: SttOutputSink?)
    public fun setActiveProfile(profile: SttDictationProfile?)

    /**
     * Set the dictation language used as the primary language for model selection.
     * Pass null to clear the preference.
     */
    public suspend fun setPreferredLanguage(language: String?)

    /**
     * Release the active model's runtime session.
     */
    public suspend fun releaseActiveModel(): Result<Unit>

    /**
     * Delete a local model artifact owned by this orchestrator.
     */
    public suspend fun deleteModel(modelId: String): Result<Unit>

    /**
     * Wire a [io.github.telsaza.sst.core.SttFeedbackPlayer] that plays
     * audio cues around recording start/stop.
     */
    public fun setFeedbackPlayer(player: SttFeedbackPlayer?)

    /**
     * Wire a [io.github.telsaza.sst.audio.capture.SttVadConfig] that
     * controls voice-activity detection. Pass null to disable VAD.
     */
    public fun setVadConfig(config: SttVadConfig?)
    /**
     * Not suspending, unlike releaseActiveModel.
     */
    public fun close()
}
