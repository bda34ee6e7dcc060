/*
 * Streams a transcription of a WAV file through the orchestrator's active model and re-emits each
 * engine event after applying text transforms. It first waits for any pending model preparation,
 * then emits a single Failed event for batch-only models. Otherwise it validates the file, merges
 * the language hint and the transforms, and forwards the engine's events one by one.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.core.SttError
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Collector body for the flow returned by [transcribeFileStreaming].
 */
internal suspend fun FlowCollector<SttTranscriptionEvent>.transcribeFileStreamingFlow(
    orchestrator: DefaultSttOrchestrator,
    audioAbsolutePath: String,
    options: SttTranscribeOptions,
) {
    // The pending preparation is read under setupMutex but awaited after the lock is released, so
    // the lock is not held while waiting.
    val pending = orchestrator.setupMutex.withLock { orchestrator.activePrepareDeferred }
    // A failed preparation is rethrown here and ends the flow before any event is emitted; null
    // means nothing is pending.
    pending?.await()?.getOrThrow()

    // Throws IllegalStateException when no model is active after preparation.
    val model = orchestrator.activeModel ?: error("No active model")

    // Refuse streaming on BATCH-mode models.
    if (model.executionMode == SttExecutionMode.BATCH) {
        emit(
            SttTranscriptionEvent.Failed(
                SttError(
                    code = SttErrorCode.UNSUPPORTED_CAPABILITY,
                    message = "Model '${model.displayName}' (${model.id}) on engine '${model.engineId}' " +
                        "does not support streaming transcription: it declares executionMode=BATCH, meaning " +
                        "it can only decode a complete recording in one shot.",
                    recoveryAction = "Use transcribeFile/stopRecordingAndTranscribe for this model, or " +
                        "select a model whose capability profile declares STREAMING or BOTH.",
                    diagnosticData = mapOf(
                        "modelId" to model.id,
                        "engineId" to model.engineId,
                        "executionMode" to model.executionMode.name,
                    ),
                ),
            ),
        )
        // The flow ends after exactly one Failed event, and the engine is never called.
        return
    }

    // Validate the input file as a Whisper-compatible WAV before streaming.
    io.github.telsaza.sst.audio.capture.SttWhisperWavValidator.validateWhisperInputFile(
        audioAbsolutePath,
    )

    // Language hint: per-call options, then the active profile, then the preferred-language override.
    val profile = orchestrator.activeProfile
    // First non-null wins: options null, profile "es", override "en" gives "es".
    val effectiveLanguageHint =
        options.languageHint ?: profile?.languageHint ?: orchestrator.preferredLanguageOverride
    val effectiveOptions = options.copy(languageHint = effectiveLanguageHint)
    // The orchestrator-wide transforms come before the profile's transforms in the list.
    val effectiveTransforms = orchestrator.textTransforms +
        (profile?.textTransforms ?: emptyList())
    orchestrator.engine.transcribeStreaming(model, audioAbsolutePath, effectiveOptions).collect { event ->
        emit(applyTextTransformsToStreamingEvent(event, effectiveTransforms))
    }
}
