/*
 * Lists the inference backends; as a @Serializable enum, each value encodes by its constant name.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
enum class SttInferenceBackend {
    CPU,
    CORE_ML,
    METAL,
    NNAPI,
    QNN,
    GPU,
    CUDA,
    VULKAN,
    DIRECT_ML,
    OPENVINO,
    ROCM,
    AUTO
}
