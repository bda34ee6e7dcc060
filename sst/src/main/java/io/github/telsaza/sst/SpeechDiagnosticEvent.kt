/*
 * Defines immutable diagnostic records for eligibility checks, WAV validation, recording capture,
 * transcription outcomes and backend selection, all under one sealed interface. The types hold
 * data only; the code that creates or consumes them is elsewhere. Recording and transcription
 * events share a modelId so their records can be matched to one another.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.core.SttInferenceBackend

/**
 * Because the interface is sealed, a Kotlin `when` over its subtypes can be exhaustive, so adding
 * a subtype makes such `when` expressions fail to compile until the new case is handled.
 */
sealed interface SpeechDiagnosticEvent {
    /**
     * The nullable memory and storage figures may be absent, so consumers must handle null rather
     * than assume zero.
     */
    data class EligibilityEvaluated(
        val modelId: String,
        val status: SpeechModelEligibilityStatus,
        val platform: String,
        val heapAvailableMb: Long?,
        val heapMaxMb: Long?,
        val memoryClassMb: Int?,
        val largeMemoryClassMb: Int?,
        val ramAvailableMb: Long?,
        val storageAvailableMb: Long?,
        val complexity: SpeechModelComplexity,
        val runtimeMultiplier: Double,
        val minRamMb: Long,
        val requiredRamMb: Long?,
        val lowHeapSamples: Int,
        val sampleCount: Int,
        val reasons: List<String>,
    ) : SpeechDiagnosticEvent

    /**
     * Holds the audio format fields read from a WAV file, together with its data size and
     * duration.
     */
    data class WavValidated(
        val path: String,
        val sampleRateHz: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val dataSizeBytes: Long,
        val durationMs: Long,
    ) : SpeechDiagnosticEvent

    data class RecordingSaved(
        val path: String,
    ) : SpeechDiagnosticEvent

    data class RecordingCaptureStarted(
        val modelId: String,
        val path: String,
        val startedAtEpochMs: Long,
        val sampleRateHz: Int,
        val channels: Int,
        val bitsPerSample: Int,
    ) : SpeechDiagnosticEvent

    /**
     * Unlike RecordingCaptureStopped, outputPath and the byte and buffer-write figures may be null
     * here.
     */
    data class RecordingCaptureStopRequested(
        val modelId: String,
        val requestedAtEpochMs: Long,
        val captureBytesWritten: Long?,
        val lastBufferWriteEpochMs: Long?,
        val outputPath: String?,
    ) : SpeechDiagnosticEvent

    /**
     * stopDurationMs is passed in as a field and is not derived here from the start and completion
     * times.
     */
    data class RecordingCaptureStopped(
        val modelId: String,
        val path: String,
        val stopStartedAtEpochMs: Long,
        val stopCompletedAtEpochMs: Long,
        val stopDurationMs: Long,
        val captureBytesWritten: Long?,
        val lastBufferWriteEpochMs: Long?,
    ) : SpeechDiagnosticEvent

    data class TranscriptionCompleted(
        val modelId: String,
        val engineId: String,
        val backend: SttInferenceBackend,
        val audioPath: String,
        val audioDurationMs: Long,
        val transcriptionStartedAtEpochMs: Long,
        val transcriptionCompletedAtEpochMs: Long,
        val transcriptionDurationMs: Long,
        val textLength: Int,
        val segmentCount: Int,
    ) : SpeechDiagnosticEvent

    /**
     * Only the failure time and message are required, so a failure can be reported before the
     * model, engine, backend or audio path are known.
     */
    data class TranscriptionFailed(
        val modelId: String?,
        val engineId: String?,
        val backend: SttInferenceBackend?,
        val audioPath: String?,
        val failedAtEpochMs: Long,
        val message: String,
    ) : SpeechDiagnosticEvent

    data class EligibilityGuardApplied(
        val modelId: String,
        val action: String,
        val reason: String,
    ) : SpeechDiagnosticEvent

    data class BackendCandidateRejected(
        val engineId: String,
        val modelId: String,
        val backend: SttInferenceBackend,
        val reason: String,
    ) : SpeechDiagnosticEvent

    data class BackendSelected(
        val engineId: String,
        val modelId: String,
        val backend: SttInferenceBackend,
        val source: SpeechBackendSelectionSource,
        val reason: String,
    ) : SpeechDiagnosticEvent

    /**
     * failureReason is nullable, and nothing here ties its presence to the approved or stable
     * flags.
     */
    data class BackendBenchmarkCompleted(
        val engineId: String,
        val modelId: String,
        val backend: SttInferenceBackend,
        val latencyMs: Long,
        val realtimeFactor: Double,
        val approved: Boolean,
        val stable: Boolean,
        val failureReason: String?,
    ) : SpeechDiagnosticEvent
}
