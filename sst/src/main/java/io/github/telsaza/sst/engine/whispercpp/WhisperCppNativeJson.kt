/*
 * The one JSON configuration for what crosses the JNI boundary: unknown keys from the native side
 * are skipped, nulls are left out and defaults are always written.
 */
package io.github.telsaza.sst.engine.whispercpp

import kotlinx.serialization.json.Json

internal val whisperCppNativeJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
