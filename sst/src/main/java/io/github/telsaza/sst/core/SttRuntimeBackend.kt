/*
 * Names the native inference backend as a serializable enum, so the choice can be stored by name.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

/**
 * Supported native runtime backends.
 *
 * CUSTOM keeps the contract extensible for future backends behind the same API.
 */
@Serializable
enum class SttRuntimeBackend {
    WHISPER_CPP,
    ONNX_RUNTIME,
    CUSTOM
}
