/*
 * Adapts the runtime bridge to the engine interface. loadModel and runProfileSmokeTest first run
 * the descriptor rules and, on any failure, return an IllegalArgumentException whose reasons are
 * joined with "; ". The bridge is reached only when every rule passes. createSession checks just
 * the request's engineId, ignoring case. It gives each new session the same bridge that close
 * later shuts.
 */
package io.github.telsaza.sst.engine.whispercpp

import io.github.telsaza.sst.core.SpeechToTextEngine
import io.github.telsaza.sst.core.SttModelDescriptor
import io.github.telsaza.sst.core.SttSession
import io.github.telsaza.sst.core.SttTranscriptionRequest

class WhisperCppEngineAdapter(
    private val bridge: WhisperCppRuntimeBridge = WhisperCppUnavailableBridge()
) : SpeechToTextEngine {
    override val engineId: String = WhisperCppDescriptorRules.ENGINE_ID

    override suspend fun loadModel(descriptor: SttModelDescriptor): Result<Unit> {
        val validation = WhisperCppDescriptorRules.validate(descriptor)
        if (!validation.ok) {
            return Result.failure(IllegalArgumentException(validation.reasons.joinToString(separator = "; ")))
        }
        return bridge.loadModel(descriptor)
    }

    override suspend fun runProfileSmokeTest(descriptor: SttModelDescriptor): Result<Unit> {
        val validation = WhisperCppDescriptorRules.validate(descriptor)
        if (!validation.ok) {
            return Result.failure(IllegalArgumentException(validation.reasons.joinToString(separator = "; ")))
        }
        return bridge.runSmokeTest(descriptor)
    }

    override suspend fun createSession(request: SttTranscriptionRequest): Result<SttSession> {
        if (!request.engineId.equals(engineId, ignoreCase = true)) {
            return Result.failure(
                IllegalArgumentException(
                    "engineId '${request.engineId}' does not match $engineId"
                )
            )
        }
        return Result.success(WhisperCppSession(bridge = bridge, request = request))
    }

    /**
     * runCatching with getOrThrow turns both a failed bridge Result and an exception thrown by the
     * call into a failed Result. Callers therefore get a Result rather than an exception.
     */
    override suspend fun unloadModel(modelId: String): Result<Unit> = runCatching {
        bridge.unloadModel(modelId).getOrThrow()
    }

    override fun close() {
        bridge.close()
    }
}
