/*
 * Defines a closed set of immutable diagnostic event records. They cover model eligibility checks,
 * WAV validation, recording capture, backend selection and benchmarking, and transcription
 * outcomes. Because the interface is sealed, a `when` over SttDiagnosticEvent can be exhaustive
 * without an else branch. The records are plain values with no behaviour, and nullable fields mark
 * readings or identifiers that may be unavailable.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.core.SttInferenceBackend

sealed interface SttDiagnosticEvent {
    /**
     * Holds both the measured device figures and the thresholds used for the decision, so a status
     * can be explained from one event. The measurements are nullable because a reading may be
     * absent. requiredRamMb defaults to null and can be omitted.
     */
    data class EligibilityEvaluated(
        val modelId: String,
        val status: SttModelEligibilityStatus,
        val platform: SttPlatformKind,
        val heapAvailableMb: Long?,
        val heapMaxMb: Long?,
        val memoryClassMb: Int?,
        val largeMemoryClassMb: Int?,
        val ramAvailableMb: Long?,
        val storageAvailableMb: Long?,
        val complexity: SttModelComplexity,
        val runtimeMultiplier: Double,
        val minRamMb: Long,
        val requiredRamMb: Long? = null,
        val lowHeapSamples: Int,
        val sampleCount: Int,
        val reasons: List<String>
    ) : SttDiagnosticEvent

    /**
     * durationMs is stored as supplied and not derived from dataSizeBytes here, so nothing in this
     * type keeps the two consistent.
     */
    data class WavValidated(
        val path: String,
        val sampleRateHz: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val dataSizeBytes: Long,
        val durationMs: Long
    ) : SttDiagnosticEvent

    data class RecordingSaved(val path: String) : SttDiagnosticEvent

    data class RecordingCaptureStarted(
        val modelId: String,
        val path: String,
        val startedAtEpochMs: Long,
        val sampleRateHz: Int,
        val channels: Int,
        val bitsPerSample: Int
    ) : SttDiagnosticEvent

    /**
     * The capture figures and outputPath are nullable, so this event can be built even when
     * nothing has been written yet.
     */
    data class RecordingCaptureStopRequested(
        val modelId: String,
        val requestedAtEpochMs: Long,
        val captureBytesWritten: Long?,
        val lastBufferWriteEpochMs: Long?,
        val outputPath: String?
    ) : SttDiagnosticEvent

    /**
     * stopDurationMs is a separate field and is not computed from the two timestamps, so the
     * producer must keep it consistent with them.
     */
    data class RecordingCaptureStopped(
        val modelId: String,
        val path: String,
        val stopStartedAtEpochMs: Long,
        val stopCompletedAtEpochMs: Long,
        val stopDurationMs: Long,
        val captureBytesWritten: Long?,
        val lastBufferWriteEpochMs: Long?
    ) : SttDiagnosticEvent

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
        val segmentCount: Int
    ) : SttDiagnosticEvent

    /**
     * Every identifying field is nullable, so a failure can be reported when any of them is
     * unknown. Only the failure time and message are required.
     */
    data class TranscriptionFailed(
        val modelId: String?,
        val engineId: String?,
        val backend: SttInferenceBackend?,
        val audioPath: String?,
        val failedAtEpochMs: Long,
        val message: String
    ) : SttDiagnosticEvent

    data class EligibilityGuardApplied(
        val modelId: String,
        val action: String,
        val reason: String
    ) : SttDiagnosticEvent

    data class BackendCandidateRejected(
        val engineId: String,
        val modelId: String,
        val backend: SttInferenceBackend,
        val reason: String
    ) : SttDiagnosticEvent

    /**
     * source records which selection path picked the backend, and reason gives the accompanying
     * explanation.
     */
    data class BackendSelected(
        val engineId: String,
        val modelId: String,
        val backend: SttInferenceBackend,
        val source: SttBackendSelectionSource,
        val reason: String
    ) : SttDiagnosticEvent

    /**
     * failureReason defaults to null. It is meant to be set when the benchmark did not pass.
     */
    data class BackendBenchmarkCompleted(
        val engineId: String,
        val modelId: String,
        val backend: SttInferenceBackend,
        val latencyMs: Long,
        val realtimeFactor: Double,
        val approved: Boolean,
        val stable: Boolean,
        val failureReason: String? = null
    ) : SttDiagnosticEvent
}
