/*
 * Matches a backend name case-insensitively against SttInferenceBackend entry names. toBackend
 * substitutes CPU when nothing matches.
 */
@file:JvmName("WhisperRuntimeInfoPayloadCodecKt")

package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SttInferenceBackend

internal fun String.toBackend(): SttInferenceBackend = toBackendOrNull() ?: SttInferenceBackend.CPU

internal fun String.toBackendOrNull(): SttInferenceBackend? =
    SttInferenceBackend.entries.firstOrNull { it.name.equals(this, ignoreCase = true) }
