/*
 * Lists the error categories carried by SpeechToTextError, covering configuration, platform,
 * permission, lifecycle state, models, audio capture, transcription, storage, network and closure.
 */
package io.github.telsaza.sst

enum class SpeechToTextErrorCode {
    INVALID_CONFIGURATION,
    UNSUPPORTED_PLATFORM,
    UNSUPPORTED_FEATURE,
    PERMISSION_REQUIRED,
    INVALID_STATE,
    BUSY,
    NO_ELIGIBLE_MODEL,
    UNKNOWN_MODEL,
    ENGINE_UNAVAILABLE,
    MODEL_DOWNLOAD_FAILED,
    MODEL_INTEGRITY_FAILED,
    MODEL_PREPARATION_FAILED,
    MODEL_ACTIVATION_FAILED,
    INPUT_DEVICE_UNAVAILABLE,
    RECORDING_UNAVAILABLE,
    RECORDING_FAILED,
    INVALID_AUDIO,
    TRANSCRIPTION_FAILED,
    STORAGE_UNAVAILABLE,
    NETWORK_UNAVAILABLE,
    CLOSED,
}
