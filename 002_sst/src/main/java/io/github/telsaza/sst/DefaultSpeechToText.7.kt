/*
 * Implements the speech-to-text operations by checking each request against the orchestrator's
 * current state, handing the work to the orchestrator and turning every result or exception into a
 * SpeechOutcome rather than letting it escape. Every entry point first returns the closed failure
 * once the instance is closed. Input-device listings are mirrored into mutableState, so observers
 * see refresh progress, the device list and any error. selectInputDevice reads that cached list
 * and refreshes it only when it is empty. The runtime configuration lives in one volatile field
 * that is replaced only after the orchestrator has taken the new settings.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.SttRecordingPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class DefaultSpeechToText(
    private val factory: SpeechToTextFactory,
    private val orchestrator: SttOrchestrator,
    private val speechDispatcher: CloseableCoroutineDispatcher,
    private val initialRuntimeConfiguration: SpeechRuntimeConfiguration,
) : SpeechToText {
    /**
     * Volatile so that a configuration written by updateRuntime on one thread is visible to
     * readers on other threads; it is always replaced whole, never changed in place.
     */
    @Volatile
    private var runtimeConfiguration: SpeechRuntimeConfiguration = initialRuntimeConfiguration

    internal suspend fun unload(modelId: String): SpeechOutcome<Unit> {
        if (closed) return closedFailure()
        // Refused unless the recording phase is IDLE, so the model is never released while
        // recording or transcribing.
        if (orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE) {
            return failure(
                code = SpeechToTextErrorCode.BUSY,
                message = "Cannot unload a model while recording or transcribing.",
            )
        }
        // Only the currently selected model can be unloaded; any other id gets INVALID_STATE and
        // the orchestrator is never called.
        val activeModelId = orchestrator.state.value.selectedModelId
        if (activeModelId != modelId) {
            return failure(
                code = SpeechToTextErrorCode.INVALID_STATE,
                message = "Model $modelId is not the active model.",
            )
        }

        return orchestrator.releaseActiveModel().toOutcome(
            code = SpeechToTextErrorCode.MODEL_ACTIVATION_FAILED,
            message = "Unable to unload the active model.",
        )
    }

    internal suspend fun refreshInputDevices(): SpeechOutcome<List<SpeechInputDevice>> {
        if (closed) return closedFailure()
        if (!orchestrator.state.value.capabilities.supportsInputDeviceSelection) {
            return failure(
                code = SpeechToTextErrorCode.UNSUPPORTED_FEATURE,
                message = "Input device selection is not supported on this platform.",
            )
        }
        // Sets isRefreshing and clears the previous error before the listing starts, so observers
        // see the refresh in progress.
        mutableState.update { state ->
            state.copy(input = state.input.copy(isRefreshing = true, error = null))
        }
        // On success the whole input state is rebuilt from the devices and the orchestrator's
        // selected id, and the method returns from inside the try; only a failure falls through to
        // the update below, which stores the error.
        val error = try {
            val devices = orchestrator.listInputDevices()
            val publicDevices = devices.map { device -> SpeechInputDevice(device.id, device.name) }
            mutableState.update { state ->
                state.copy(
                    input = SpeechInputState(
                        devices = publicDevices,
                        selectedDeviceId = orchestrator.state.value.selectedInputDeviceId,
                    ),
                )
            }
            return SpeechOutcome.Success(publicDevices)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            throwable.toPublicError(
                code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
                message = "Unable to list input devices.",
            )
        }
        mutableState.update { state ->
            state.copy(input = state.input.copy(isRefreshing = false, error = error))
        }
        return SpeechOutcome.Failure(error)
    }

    internal suspend fun selectInputDevice(deviceId: String): SpeechOutcome<Unit> {
        if (closed) return closedFailure()
        if (deviceId.isBlank()) {
            return failure(
                code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
                message = "deviceId must not be blank",
            )
        }
        // The cached list is used when it has entries; an empty cache triggers
        // refreshInputDevices, and a failed refresh is returned unchanged as this call's result.
        val devices = mutableState.value.input.devices.ifEmpty {
            when (val refreshed = refreshInputDevices()) {
                is SpeechOutcome.Failure -> return refreshed
                is SpeechOutcome.Success -> refreshed.value
            }
        }
        // The id must match a device in that list. For example, with cached ids a and b, a request
        // for c fails here without reaching the orchestrator.
        if (devices.none { it.id == deviceId }) {
            return failure(
                code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
                message = "Unknown input device: $deviceId",
            )
        }
        return orchestrator.selectInputDevice(deviceId).toOutcome(
            code = SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE,
            message = "Unable to select input device.",
        )
    }

    internal suspend fun updateRuntime(
        configure: SpeechRuntimeConfigurationBuilder.() -> Unit,
    ): SpeechOutcome<SpeechRuntimeConfiguration> {
        if (closed) return closedFailure()
        return try {
            if (orchestrator.state.value.recording.phase != SttRecordingPhase.IDLE) {
                return failure(
                    code = SpeechToTextErrorCode.BUSY,
                    message = "Cannot change runtime configuration while recording or transcribing.",
                )
            }
            // The builder starts from the current configuration, so fields that configure leaves
            // alone keep their present values.
            val builder = SpeechRuntimeConfigurationBuilder(runtimeConfiguration).apply(configure)
            val preferredLanguage = builder.preferredLanguage
            // A preferred language that normalizeLanguageTag cannot normalize (returns null) is
            // rejected before build is called.
            if (preferredLanguage != null && SttRecommendationPolicy.normalizeLanguageTag(preferredLanguage) == null) {
                return invalidLanguage()
            }
            val nextConfiguration = builder.build()
            // An explicit ForLanguage selection takes precedence over the configuration's
            // preferredLanguage.
            val nextLanguage = (selection as? ModelSelection.ForLanguage)?.language ?: nextConfiguration.preferredLanguage
            // The field is assigned only after the orchestrator call and applyRuntimeConfiguration
            // both succeed; if either throws, the old configuration stays and
            // INVALID_CONFIGURATION is returned.
            orchestrator.setPreferredLanguage(nextLanguage)
            applyRuntimeConfiguration(nextConfiguration)
            runtimeConfiguration = nextConfiguration
            SpeechOutcome.Success(nextConfiguration)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            SpeechOutcome.Failure(
                throwable.toPublicError(
                    code = SpeechToTextErrorCode.INVALID_CONFIGURATION,
                    message = "Unable to apply runtime configuration.",
                ),
            )
        }
    }

}
