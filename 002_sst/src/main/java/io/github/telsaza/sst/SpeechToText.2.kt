/*
 * Converts the orchestrator's internal state and model options into the public speech-to-text
 * types, and adds helpers for reading and chaining SpeechOutcome values. toPublicState maps every
 * model through toPublicModel and then works out the preparation, recording and catalog states; it
 * takes lifecycle, input and a catalog fallback from the previous public state. toOutcome turns a
 * Result into an outcome, wrapping failures through toPublicError but rethrowing cancellation. The
 * enum conversions use valueOf on the constant name, so internal and public enums must keep
 * matching constant names, or valueOf throws IllegalArgumentException.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.SttOrchestratorState
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import io.github.telsaza.sst.orchestrator.SttSetupPhase

import java.util.concurrent.CancellationException

/**
 * Runs the action only for Success and returns the same outcome, so it can be chained with
 * onFailure.
 */
inline fun <T> SpeechOutcome<T>.onSuccess(action: (T) -> Unit): SpeechOutcome<T> {
    if (this is SpeechOutcome.Success) action(value)
    return this
}

/**
 * Runs the action only for Failure and returns the same outcome, the mirror of onSuccess.
 */
inline fun <T> SpeechOutcome<T>.onFailure(action: (SpeechToTextError) -> Unit): SpeechOutcome<T> {
    if (this is SpeechOutcome.Failure) action(error)
    return this
}

fun <T> SpeechOutcome<T>.getOrNull(): T? = when (this) {
    is SpeechOutcome.Success -> value
    is SpeechOutcome.Failure -> null
}

fun SpeechOutcome<*>.errorOrNull(): SpeechToTextError? = when (this) {
    is SpeechOutcome.Success -> null
    is SpeechOutcome.Failure -> error
}

/**
 * Exactly one of the two lambdas runs, so both must return the same result type.
 */
inline fun <T, R> SpeechOutcome<T>.fold(
    onSuccess: (T) -> R,
    onFailure: (SpeechToTextError) -> R,
): R = when (this) {
    is SpeechOutcome.Success -> onSuccess(value)
    is SpeechOutcome.Failure -> onFailure(error)
}

/**
 * A Failure passes through unchanged and transform is never called for it.
 */
inline fun <T, R> SpeechOutcome<T>.map(transform: (T) -> R): SpeechOutcome<R> = when (this) {
    is SpeechOutcome.Success -> SpeechOutcome.Success(transform(value))
    is SpeechOutcome.Failure -> this
}

val SpeechOutcome<*>.isSuccess: Boolean
    get() = this is SpeechOutcome.Success

val SpeechOutcome<*>.isFailure: Boolean
    get() = this is SpeechOutcome.Failure

/**
 * The caller's state is passed in because it can override this option's runtime and decides which
 * inference backends count as available.
 */
internal fun SttModelOption.toPublicModel(state: SttOrchestratorState): SpeechModel {
    // A runtime entry in the state map for this id wins over the option's own runtimeState, which
    // is used only when the map has no entry.
    val runtime = state.modelRuntimeStateById[id] ?: runtimeState
    val publicRuntime = SpeechModelRuntime(
        state = SpeechModelRuntimeState.valueOf(runtime.state.name),
        progressFraction = runtime.progressFraction,
        statusText = runtime.statusText,
    )
    // A reason is marked structural only when its durability constant is named exactly STRUCTURAL.
    val publicEligibility = SpeechModelEligibility(
        status = SpeechModelEligibilityStatus.valueOf(eligibility.status.name),
        reasons = eligibility.reasons.map { reason ->
            SpeechModelEligibilityReason(
                code = reason.code.name,
                detail = reason.detail,
                structural = reason.durability.name == "STRUCTURAL",
            )
        },
    )
    // isInstalled is true only in the READY runtime state, and isAvailable is true for every
    // eligibility status except BLOCKED. unavailableReason takes the first eligibility reason's
    // detail and otherwise falls back to engineReadinessReason. A backend is available only if the
    // platform capabilities list it. supportsMultipleLanguages is false only for BATCH execution.
    return SpeechModel(
        id = id,
        displayName = displayName,
        engineId = engineId,
        version = version,
        expectedDownloadBytes = requirement.expectedDownloadBytes,
        isRecommended = recommendation.isRecommended,
        isInstalled = runtime.state == SttModelRuntimeState.READY,
        isAvailable = eligibility.status != SttModelEligibilityStatus.BLOCKED,
        unavailableReason = eligibility.reasons.firstOrNull()?.detail ?: engineReadinessReason,
        provider = provider,
        parameters = parameters,
        quantization = quantization,
        languageScope = SpeechModelLanguageScope.valueOf(languageScope.name),
        deviceTarget = SpeechModelDeviceTarget.valueOf(deviceTarget.name),
        recommendation = SpeechModelRecommendation(
            section = SpeechModelSection.valueOf(recommendation.section.name),
            reason = recommendation.reason,
        ),
        runtime = publicRuntime,
        eligibility = publicEligibility,
        engineReadiness = engineReadiness.toPublicEngineReadiness(),
        engineReadinessReason = engineReadinessReason,
        inferenceBackendCapabilities = inferenceBackendCapabilities.map { capability ->
            SpeechBackendCapability(
                backend = capability.backend,
                available = capability.backend in state.capabilities.supportedInferenceBackends,
                defaultEnabled = capability.defaultEnabled,
            )
        },
        selectedInferenceBackend = selectedInferenceBackend,
        backendSelectionReason = backendSelectionReason,
        supportedLanguages = languages,
        supportsMultipleLanguages = executionMode != SttExecutionMode.BATCH,
    )
}

/**
 * previous supplies the lifecycle, the input settings and the catalog to keep when this state
 * neither lists models nor has an error.
 */
internal fun SttOrchestratorState.toPublicState(previous: SpeechToTextState): SpeechToTextState {
    val publicModels = models.map { it.toPublicModel(this) }
    val selectedModel = publicModels.firstOrNull { it.id == selectedModelId }
    // Any orchestrator error is reported with the code MODEL_PREPARATION_FAILED, whatever step
    // produced it.
    val publicError = error?.let {
        SpeechToTextError(
            code = SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
            message = it.message,
        )
    }
    // The four in-progress setup phases all map to Running. The inner when repeats the phase, and
    // RESOLVING is its catch-all branch.
    val preparation = when (setup.phase) {
        SttSetupPhase.RESOLVING,
        SttSetupPhase.DOWNLOADING,
        SttSetupPhase.VERIFYING,
        SttSetupPhase.ACTIVATING,
        -> SpeechPreparationState.Running(
            ModelPreparationProgress(
                modelId = selectedModelId,
                phase = when (setup.phase) {
                    SttSetupPhase.DOWNLOADING -> ModelPreparationProgress.Phase.DOWNLOADING
                    SttSetupPhase.VERIFYING -> ModelPreparationProgress.Phase.VERIFYING
                    SttSetupPhase.ACTIVATING -> ModelPreparationProgress.Phase.ACTIVATING
                    else -> ModelPreparationProgress.Phase.RESOLVING
                },
                fraction = setup.progressFraction?.toDouble(),
                message = setup.message,
                bytesDownloaded = setup.bytesDownloaded,
                totalBytes = setup.totalBytes,
                artifactId = setup.artifactId,
            ),
        )
        // A READY phase with no selected model id gives Idle, not Ready.
        SttSetupPhase.READY -> selectedModelId?.let(SpeechPreparationState::Ready) ?: SpeechPreparationState.Idle
        // The orchestrator error is used first, then the setup message, then a fixed text, so
        // Failed always carries an error.
        SttSetupPhase.FAILED -> SpeechPreparationState.Failed(
            modelId = selectedModelId,
            error = publicError ?: SpeechToTextError(
                code = SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                message = setup.message ?: "Model preparation failed.",
            ),
        )
        else -> SpeechPreparationState.Idle
    }
    // The when lists every recording phase, so adding a phase requires a branch here.
    val publicRecording = when (recording.phase) {
        SttRecordingPhase.RECORDING -> SpeechRecordingState.Recording(
            elapsedSeconds = recording.elapsedSeconds,
            inputLevel = recording.inputLevel,
        )
        SttRecordingPhase.TRANSCRIBING -> SpeechRecordingState.Transcribing
        SttRecordingPhase.IDLE -> SpeechRecordingState.Idle
    }
    // The order matters: a non-empty model list gives Ready even when an error is set. An error
    // counts only when no models were listed, and publicError is non-null there because it is
    // built from that same error. Otherwise the previous catalog value is kept.
    val catalog = when {
        publicModels.isNotEmpty() -> SpeechCatalogState.Ready(publicModels.size)
        error != null -> SpeechCatalogState.Failed(publicError!!)
        else -> previous.catalog
    }
    return SpeechToTextState(
        models = publicModels,
        selectedModel = selectedModel,
        selectedModelId = selectedModelId,
        lastResult = lastTranscriptionResult,
        lifecycle = previous.lifecycle,
        capabilities = SpeechCapabilities(
            supportsLocalModels = capabilities.supportsLocalModels,
            supportsRecording = capabilities.supportsRecording,
            supportsInputDeviceSelection = capabilities.supportsInputDeviceSelection,
            supportsRealtimeInputMeter = capabilities.supportsRealtimeInputMeter,
            supportedInferenceBackends = capabilities.supportedInferenceBackends,
        ),
        catalog = catalog,
        preparation = preparation,
        recording = publicRecording,
        input = previous.input.copy(selectedInputDeviceId = selectedInputDeviceId),
        lastRecording = lastRecordingPath?.let(::SpeechRecordingArtifact),
        loadedProfileId = activeProfileId,
    )
}

internal fun SttEngineReadiness.toPublicEngineReadiness(): SpeechEngineReadiness =
    SpeechEngineReadiness.valueOf(name)

/**
 * When the throwable is null, the fallback text becomes the message and cause stays null.
 */
internal fun Throwable?.toPublicError(
    code: SpeechToTextErrorCode,
    fallback: String,
): SpeechToTextError = SpeechToTextError(
    code = code,
    message = this?.message ?: fallback,
    cause = this,
)

internal fun <T> Result<T>.toOutcome(
    code: SpeechToTextErrorCode,
    fallback: String,
): SpeechOutcome<T> {
    // A null exception means the Result succeeded, so getOrThrow below returns the value rather
    // than throwing.
    val error = exceptionOrNull()
    return if (error == null) {
        SpeechOutcome.Success(getOrThrow())
    } else {
        // Cancellation must keep propagating instead of becoming a failure outcome
        if (error is CancellationException) throw error
        // Every other exception becomes a Failure with the given code, and its message is used
        // when present.
        SpeechOutcome.Failure(error.toPublicError(code, fallback))
    }
}
