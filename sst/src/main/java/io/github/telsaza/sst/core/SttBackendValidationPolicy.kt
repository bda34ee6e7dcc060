/*
 * Serializable policy: a backend is either always allowed or needs benchmark approval.
 */
package io.github.telsaza.sst.core

import kotlinx.serialization.Serializable

@Serializable
enum class SttBackendValidationPolicy {
    ALWAYS_ALLOWED,

    REQUIRES_BENCHMARK_APPROVAL,
}
