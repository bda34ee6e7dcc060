/*
 * Publishes diagnostic events through a SharedFlow that many collectors can observe.
 */
package io.github.telsaza.sst

import kotlinx.coroutines.flow.SharedFlow
import io.github.telsaza.sst.orchestrator.SttDiagnosticEvent

/** Stream of diagnostic events. */
interface SpeechDiagnostics {
    val events: SharedFlow<SpeechDiagnosticEvent>
}

/*
 * Turns the orchestrator's internal diagnostic events into the public SpeechDiagnosticEvent types
 * of the speech package. One extension function does all the work. It matches the incoming event's
 * subtype and builds the public twin from the same field values, so data flows one way, from
 * internal event to public event. There is no shared state and no required call order. Most fields
 * pass straight through. The only reshaping is that internal enums become public enums by constant
 * name, and the platform becomes its name string.
 */
/**
 * The when is the function's value and has no else branch, so the compiler requires it to cover
 * every SttDiagnosticEvent subtype. Adding a new internal event therefore fails to build until a
 * branch is added here. The valueOf(name) calls for status, complexity and source need the public
 * enum to declare a constant with exactly the internal constant's name. If that name is missing or
 * spelled differently, valueOf throws IllegalArgumentException at runtime, for example when a new
 * internal status has no public twin. Renaming a constant on either side breaks the mapping the
 * same way.
 */
fun SttDiagnosticEvent.toPublicDiagnostic(): SpeechDiagnosticEvent =
    when (this) {
        is SttDiagnosticEvent.EligibilityEvaluated ->
            SpeechDiagnosticEvent.EligibilityEvaluated(
                modelId = modelId,
                status = SpeechModelEligibilityStatus.valueOf(status.name),
                platform = platform.name,
                heapAvailableMb = heapAvailableMb,
                heapMaxMb = heapMaxMb,
                memoryClassMb = memoryClassMb,
                largeMemoryClassMb = largeMemoryClassMb,
                ramAvailableMb = ramAvailableMb,
                storageAvailableMb = storageAvailableMb,
                complexity = SpeechModelComplexity.valueOf(complexity.name),
                runtimeMultiplier = runtimeMultiplier,
                minRamMb = minRamMb,
                requiredRamMb = requiredRamMb,
                lowHeapSamples = lowHeapSamples,
                sampleCount = sampleCount,
                reasons = reasons,
            )

        is SttDiagnosticEvent.WavValidated ->
            SpeechDiagnosticEvent.WavValidated(
                path = path,
                sampleRateHz = sampleRateHz,
                channels = channels,
                bitsPerSample = bitsPerSample,
                dataSizeBytes = dataSizeBytes,
                durationMs = durationMs,
            )

        is SttDiagnosticEvent.RecordingSaved ->
            SpeechDiagnosticEvent.RecordingSaved(path = path)

        is SttDiagnosticEvent.RecordingCaptureStarted ->
            SpeechDiagnosticEvent.RecordingCaptureStarted(
                modelId = modelId,
                path = path,
                startedAtEpochMs = startedAtEpochMs,
                sampleRateHz = sampleRateHz,
                channels = channels,
                bitsPerSample = bitsPerSample,
            )

        is SttDiagnosticEvent.RecordingCaptureStopRequested ->
            SpeechDiagnosticEvent.RecordingCaptureStopRequested(
                modelId = modelId,
                requestedAtEpochMs = requestedAtEpochMs,
                captureBytesWritten = captureBytesWritten,
                lastBufferWriteEpochMs = lastBufferWriteEpochMs,
                outputPath = outputPath,
            )

        is SttDiagnosticEvent.RecordingCaptureStopped ->
            SpeechDiagnosticEvent.RecordingCaptureStopped(
                modelId = modelId,
                path = path,
                stopStartedAtEpochMs = stopStartedAtEpochMs,
                stopCompletedAtEpochMs = stopCompletedAtEpochMs,
                stopDurationMs = stopDurationMs,
                captureBytesWritten = captureBytesWritten,
                lastBufferWriteEpochMs = lastBufferWriteEpochMs,
            )

        is SttDiagnosticEvent.TranscriptionCompleted ->
            SpeechDiagnosticEvent.TranscriptionCompleted(
                modelId = modelId,
                engineId = engineId,
                backend = backend,
                audioPath = audioPath,
                audioDurationMs = audioDurationMs,
                transcriptionStartedAtEpochMs = transcriptionStartedAtEpochMs,
                transcriptionCompletedAtEpochMs = transcriptionCompletedAtEpochMs,
                transcriptionDurationMs = transcriptionDurationMs,
                textLength = textLength,
                segmentCount = segmentCount,
            )

        is SttDiagnosticEvent.TranscriptionFailed ->
            SpeechDiagnosticEvent.TranscriptionFailed(
                modelId = modelId,
                engineId = engineId,
                backend = backend,
                audioPath = audioPath,
                failedAtEpochMs = failedAtEpochMs,
                message = message,
            )

        is SttDiagnosticEvent.EligibilityGuardApplied ->
            SpeechDiagnosticEvent.EligibilityGuardApplied(
                modelId = modelId,
                action = action,
                reason = reason,
            )

        is SttDiagnosticEvent.BackendCandidateRejected ->
            SpeechDiagnosticEvent.BackendCandidateRejected(
                engineId = engineId,
                modelId = modelId,
                backend = backend,
                reason = reason,
            )

        is SttDiagnosticEvent.BackendSelected ->
            SpeechDiagnosticEvent.BackendSelected(
                engineId = engineId,
                modelId = modelId,
                backend = backend,
                source = SpeechBackendSelectionSource.valueOf(source.name),
                reason = reason,
            )

        is SttDiagnosticEvent.BackendBenchmarkCompleted ->
            SpeechDiagnosticEvent.BackendBenchmarkCompleted(
                engineId = engineId,
                modelId = modelId,
                backend = backend,
                latencyMs = latencyMs,
                realtimeFactor = realtimeFactor,
                approved = approved,
                stable = stable,
                failureReason = failureReason,
            )
    }
