/*
 * Tests DefaultSttOrchestrator over TestEngine, a scripted SttEnginePort. Its prepare reports half
 * progress and announces the model id on the started channel; for "slow" it keeps waiting until
 * gate completes. Each test builds orchestrators from one shared config with temp directories and
 * a trim-and-uppercase transform, collects diagnostic events, and closes every orchestrator in
 * cleanUp. The tests cover catalog admission against a device profile, superseded and released
 * preparations, file and streaming transcription, and microphone recording through
 * StubMicrophoneMixer. They also cover backend selection with benchmarks and the viability cache
 * file on disk.
 */
package io.github.telsaza.sst.orchestrator

import io.github.telsaza.sst.admission.SttDeviceCapabilityProfile
import io.github.telsaza.sst.admission.SttModelComplexity
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelSection
import io.github.telsaza.sst.admission.SttPlatformKind
import io.github.telsaza.sst.core.SttBackendValidationPolicy
import io.github.telsaza.sst.core.SttErrorCode
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttInferenceBackendCapability
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscribeOptions
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.stub.microphone.StubMicrophoneMixer
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.util.Collections
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A small engine implementing the port: "slow" waits for [gate] while preparing. */
private class TestEngine(private val models: List<SttEngineModel>) : SttEnginePort {
    /**
     * While this is incomplete, preparing "slow" never returns on its own.
     */
    var gate = CompletableDeferred<Unit>()
    /**
     * Unlimited capacity, so trySend in prepare always succeeds without suspending.
     */
    val started = Channel<String>(Channel.UNLIMITED)
    /**
     * Synchronized because the orchestrator may call the engine from other threads while the test
     * reads the list.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Totals the PCM bytes seen by transcribePcmStreaming.
     */
    var streamedBytes = 0L
    private fun result(text: String) = SttTranscriptionResult(text, emptyList())

    override fun isSupported() = true
    override suspend fun listModels() = models
    override suspend fun prepare(
        modelId: String,
        inferenceBackend: SttInferenceBackend,
        onProgress: suspend (SttEngineSetupEvent) -> Unit,
    ): Result<SttEngineResolvedModel> {
        // Each step suspends for 20 ms, so a preparation is always in flight for a while before it
        // resolves.
        delay(20)
        val half = SttEngineSetupEvent(SttEngineSetupState.DOWNLOADING, 0.5f, "half")
        onProgress(half)
        started.trySend(modelId)
        // Progress that arrives while the orchestrator holds its setup lock is dropped, so the
        // slow model keeps reporting until its gate opens.
        if (modelId == "slow") while (!gate.isCompleted) { delay(20); onProgress(half) }
        // Throws if the id is not in the model list, since first has no default.
        val m = models.first { it.id == modelId }
        // The resolved path is a fixed /m; only id, engine, version and execution mode come from
        // the catalog model.
        return Result.success(SttEngineResolvedModel(m.id, m.id, m.engineId, m.version, "/m", executionMode = m.executionMode))
    }

    override suspend fun transcribe(model: SttEngineResolvedModel, audioAbsolutePath: String, options: SttTranscribeOptions) =
        Result.success(result(" hello ${options.languageHint} ")).also { calls += "file:$audioAbsolutePath" }

    override fun transcribeStreaming(model: SttEngineResolvedModel, audioAbsolutePath: String, options: SttTranscribeOptions) =
        flow { emit(SttTranscriptionEvent.Partial(" he ")); emit(SttTranscriptionEvent.Completed(result(" hello "))) }

    override fun transcribePcmStreaming(
        model: SttEngineResolvedModel, chunks: Flow<ByteArray>, sampleRateHz: Int, channels: Int, options: SttTranscribeOptions,
    ): Flow<SttTranscriptionEvent> = flow {
        // Each chunk adds its size to streamedBytes and yields one partial; the completed result
        // comes only after the chunk flow ends.
        chunks.collect { streamedBytes += it.size; emit(SttTranscriptionEvent.Partial(" part ")) }
        emit(SttTranscriptionEvent.Completed(result(" live ")))
    }

    override suspend fun benchmark(model: SttEngineResolvedModel, backend: SttInferenceBackend, sampleAudioPath: String) =
        Result.success(SttBenchmarkResult(backend, latencyMs = 7, realtimeFactor = 0.1, approved = true))

    /**
     * Logs the unload so tests can check which model was released.
     */
    override suspend fun unloadModel(modelId: String) = Result.success(Unit).also { calls += "unload:$modelId" }
    override fun close() = Unit
}

/**
 * Test models always allow CPU; CUDA is listed only when cuda is set, with the capability's
 * default validation policy, while the runtime reports both backends available.
 */
private fun model(
    id: String,
    mode: SttExecutionMode = SttExecutionMode.BATCH,
    minTotalRamBytes: Long? = null,
    cuda: Boolean = false,
) = SttEngineModel(
    id = id, displayName = id, engineId = "test", version = "1", expectedSizeBytes = 1_000_000,
    complexity = SttModelComplexity.TINY, minTotalRamBytes = minTotalRamBytes, languages = setOf("en"), executionMode = mode,
    inferenceBackendCapabilities = listOf(
        SttInferenceBackendCapability(SttInferenceBackend.CPU, validationPolicy = SttBackendValidationPolicy.ALWAYS_ALLOWED),
    ) + listOfNotNull(SttInferenceBackendCapability(SttInferenceBackend.CUDA).takeIf { cuda }),
    runtimeAvailableBackends = setOf(SttInferenceBackend.CPU, SttInferenceBackend.CUDA),
)

class DefaultSttOrchestratorTest {
    // A per-instance temp root for recordings, the viability cache and the benchmark cache.
    private val dir = Files.createTempDirectory("orchestrator").toFile()
    // fast and slow are batch models, live streams, and gpu can use CUDA.
    private val engine = TestEngine(
        listOf(model("fast"), model("slow"), model("live", SttExecutionMode.STREAMING), model("gpu", cuda = true)),
    )
    private val events: MutableList<SttDiagnosticEvent> = Collections.synchronizedList(mutableListOf())
    // Every result passes through this transform, so engine text " hello de " becomes "HELLO DE".
    private val trimUpper = object : SttTextTransform {
        override fun apply(text: String) = text.trim().uppercase()
    }
    private val config = SttOrchestratorConfig(
        recordingDirectory = File(dir, "rec").toOkioPath(),
        viabilityCacheDirectory = File(dir, "viability").toOkioPath(),
        backendBenchmarkCacheDirectory = File(dir, "bench").toOkioPath(),
        textTransforms = listOf(trimUpper),
    )
    // Every orchestrator a test makes is kept here so cleanUp can close it.
    private val opened = mutableListOf<SttOrchestrator>()

    private fun orchestrator() = createDefaultSttOrchestrator(config, engine) { events += it }.also { opened += it }

    private fun wav(name: String, seconds: Double, rate: Float = 16_000f): File {
        // Only the odd (high) bytes are nonzero, from i / 64 % 32; for example, 0.2 s at 16 kHz
        // gives 3,200 samples in 6,400 bytes.
        val pcm = ByteArray((rate * seconds).toInt() * 2) { i -> if (i % 2 == 1) (i / 64 % 32).toByte() else 0 }
        val format = AudioFormat(rate, 16, 1, true, false)
        val stream = AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / 2L)
        return File(dir, name).also { AudioSystem.write(stream, AudioFileFormat.Type.WAVE, it) }
    }

    // Drains announcements until the given id appears, failing after 5 s, so earlier ids from
    // other preparations are skipped.
    private suspend fun awaitStarted(id: String) = withTimeout(5_000) { while (engine.started.receive() != id) Unit }

    // Returns a fresh orchestrator with its catalog refreshed and the model prepared, or fails the
    // test.
    private suspend fun ready(id: String) = orchestrator().apply { refreshCatalog(); prepareModel(id).getOrThrow() }

    @AfterEach
    fun cleanUp() {
        opened.forEach { it.close() }
        System.clearProperty(StubMicrophoneMixer.WAV_PROPERTY)
        dir.deleteRecursively()
    }

    @Test
    fun `catalog admission blocks a model the device cannot hold and recommends one it can`() = runBlocking {
        // 4L shl 30 is 4 × 2^30 bytes: 4 GiB total RAM, 3 GiB available and 100 GiB free storage.
        val device = SttDeviceCapabilityProfile(
            platform = SttPlatformKind.JVM, deviceFingerprint = "box", totalRamBytes = 4L shl 30,
            availableRamBytes = 3L shl 30, freeStorageBytes = 100L shl 30, localeLanguage = "en",
        )
        // big needs 16 GiB of total RAM, four times what the profile has.
        val big = TestEngine(listOf(model("small"), model("big", minTotalRamBytes = 16L shl 30)))
        // The device probe is replaced by a lambda that returns the fixed profile.
        val orchestrator = DefaultSttOrchestrator(engine = big, config = config, probeDeviceCapabilities = { device })
            .also { opened += it }
        orchestrator.refreshCatalog()
        val byId = orchestrator.state.value.models.associateBy { it.id }
        assertEquals(SttModelEligibilityStatus.BLOCKED, byId.getValue("big").eligibility.status)
        assertEquals(SttModelSection.BLOCKED, byId.getValue("big").recommendation.section)
        assertTrue(byId.getValue("small").recommendation.isRecommended)
        // Preparing a blocked model is refused with the admission reason.
        val refused = orchestrator.prepareModel("big").exceptionOrNull()!!.message!!
        assertTrue("RAM tier too small" in refused, refused)
    }

    @Test
    fun `a newer preparation supersedes one in flight, and release retires it`() = runBlocking {
        val orchestrator = orchestrator().apply { refreshCatalog() }
        // Runs on Default so the test coroutine stays free while slow waits on its gate.
        val slow = async(Dispatchers.Default) { orchestrator.prepareModel("slow") }
        awaitStarted("slow")
        // Waits until both the setup phase and the per-model state show DOWNLOADING for slow.
        val downloading = withTimeout(5_000) {
            orchestrator.state.first {
                it.setup.phase == SttSetupPhase.DOWNLOADING && it.modelRuntimeStateById["slow"]?.state == SttModelRuntimeState.DOWNLOADING
            }
        }
        // The fraction is the 0.5 that TestEngine reports.
        assertEquals(0.5f, downloading.setup.progressFraction)

        // Preparing fast while slow is in flight succeeds and makes slow end with a superseded
        // failure, though its gate never opened.
        assertTrue(orchestrator.prepareModel("fast").isSuccess)
        assertTrue("superseded" in slow.await().exceptionOrNull()!!.message!!)
        val state = orchestrator.state.value
        assertEquals("fast" to SttSetupPhase.READY, state.selectedModelId to state.setup.phase)
        // The superseded model goes back to NOT_DOWNLOADED rather than staying in DOWNLOADING.
        assertEquals(SttModelRuntimeState.NOT_DOWNLOADED, state.modelRuntimeStateById["slow"]?.state)

        // A new, still incomplete gate holds the second slow preparation in flight.
        engine.gate = CompletableDeferred()
        val again = async(Dispatchers.Default) { orchestrator.prepareModel("slow") }
        awaitStarted("slow")
        // Releasing the active model also supersedes the pending preparation and unloads fast in
        // the engine.
        assertTrue(orchestrator.releaseActiveModel().isSuccess)
        assertTrue("superseded" in again.await().exceptionOrNull()!!.message!!)
        assertTrue("unload:fast" in engine.calls)
        // With no active model left, file transcription fails.
        assertTrue("No active model" in orchestrator.transcribeFile(wav("a.wav", 0.2).path).exceptionOrNull()!!.message!!)
    }

    @Test
    fun `file transcription validates the WAV, applies transforms and streams only streaming models`() = runBlocking {
        val orchestrator = ready("fast")
        // 100 zero bytes are not a valid WAV file and fail with IllegalArgumentException.
        File(dir, "bad.wav").writeBytes(ByteArray(100))
        assertTrue(orchestrator.transcribeFile(File(dir, "bad.wav").path).exceptionOrNull() is IllegalArgumentException)
        // A 44.1 kHz file is rejected.
        assertTrue(orchestrator.transcribeFile(wav("cd.wav", 0.2, 44_100f).path).isFailure)
        // The preferred language reaches the engine as languageHint and comes back inside the
        // text.
        orchestrator.setPreferredLanguage("de")
        assertEquals("HELLO DE", orchestrator.transcribeFile(wav("ok.wav", 0.2).path).getOrThrow().text)

        // A batch model yields one Failed event with UNSUPPORTED_CAPABILITY instead of streaming.
        val batch = orchestrator.transcribeFileStreaming(wav("s.wav", 0.2).path).toList().single()
        assertEquals(SttErrorCode.UNSUPPORTED_CAPABILITY, (batch as SttTranscriptionEvent.Failed).error.code)
        orchestrator.prepareModel("live").getOrThrow()
        val live = orchestrator.transcribeFileStreaming(wav("s.wav", 0.2).path).toList()
        // Transforms apply to partials as well as the completed result: " he " becomes HE and "
        // hello " becomes HELLO.
        assertEquals(listOf("HE", "HELLO"), live.map { (it as? SttTranscriptionEvent.Partial)?.text ?: (it as SttTranscriptionEvent.Completed).result.text })
    }

    @Test
    fun `recording from the stand-in microphone is transcribed and sent to the output sink`() = runBlocking {
        val orchestrator = orchestrator().apply { refreshCatalog() }
        // Recording needs a prepared model first.
        assertEquals("No model selected", orchestrator.startRecording().exceptionOrNull()?.message)
        orchestrator.prepareModel("fast").getOrThrow()
        // Stopping with nothing recorded fails.
        assertTrue(orchestrator.stopRecordingCapture().isFailure)
        // Points the microphone mixer at a one-second clip to play as input.
        System.setProperty(StubMicrophoneMixer.WAV_PROPERTY, wav("mic.wav", 1.0).path)
        val sent = mutableListOf<String>()
        orchestrator.setOutputSink(object : SttOutputSink {
            override suspend fun emit(result: SttTranscriptionResult) { sent += result.text }
        })
        orchestrator.startRecording().getOrThrow()
        assertEquals(SttRecordingPhase.RECORDING, orchestrator.state.value.recording.phase)
        delay(400)
        val result = orchestrator.stopRecordingAndTranscribe().getOrThrow()
        val state = orchestrator.state.value
        // No preferred language was set, so the hint is null and the engine text ends in "null",
        // upper-cased by the transform.
        assertEquals(listOf("HELLO NULL"), sent)
        assertEquals(result, state.lastTranscriptionResult)
        assertEquals(SttRecordingPhase.IDLE, state.recording.phase)
        // 400 ms of recording must leave more than a 44-byte header plus 6,000 data bytes.
        assertTrue(File(state.lastRecordingPath!!).length() > 44 + 6_000)
        // The engine was asked to transcribe the recorded file itself.
        assertTrue("file:${state.lastRecordingPath}" in engine.calls)
        assertTrue(events.any { it is SttDiagnosticEvent.RecordingCaptureStopped })

        orchestrator.startRecording().getOrThrow()
        // Cancel ends a running recording and returns the phase to IDLE.
        assertTrue(orchestrator.cancelRecording().isSuccess)
        assertEquals(SttRecordingPhase.IDLE, orchestrator.state.value.recording.phase)
    }

    @Test
    fun `live streaming recording feeds microphone PCM to the engine and ends with the live result`() = runBlocking {
        System.setProperty(StubMicrophoneMixer.WAV_PROPERTY, wav("mic.wav", 1.0).path)
        val orchestrator = ready("fast")
        // A batch model cannot start a live streaming recording.
        assertTrue("live streaming" in orchestrator.startRecordingStreaming().exceptionOrNull()!!.message!!)
        orchestrator.prepareModel("live").getOrThrow()
        val flow = orchestrator.startRecordingStreaming().getOrThrow()
        // Collected concurrently, because the flow ends only after the recording stops.
        val collected = async { flow.toList() }
        delay(500)
        // The stop result is the engine's completed " live " after the transform.
        assertEquals("LIVE", orchestrator.stopRecordingAndTranscribe().getOrThrow().text)
        val received = collected.await()
        assertTrue(received.first() == SttTranscriptionEvent.Partial("PART"), "$received")
        assertEquals("LIVE", (received.last() as SttTranscriptionEvent.Completed).result.text)
        // More than 6,000 PCM bytes reached the engine during about 500 ms of recording.
        assertTrue(engine.streamedBytes > 6_000, "${engine.streamedBytes}")
    }

    @Test
    fun `backend selection is explicit, benchmark-approved, or falls back to CPU`() = runBlocking {
        val request = SttBackendSelectionRequest(
            "test", "gpu", "1", SttPlatformKind.JVM, "box", SttInferenceBackend.METAL, emptyList(),
        )
        // An explicit METAL request is returned as METAL with source EXPLICIT.
        val explicit = DefaultSttInferenceBackendSelector().select(request)!!
        assertEquals(SttInferenceBackend.METAL to SttBackendSelectionSource.EXPLICIT, explicit.backend to explicit.source)

        val orchestrator = ready("gpu")
        val before = orchestrator.state.value.models.first { it.id == "gpu" }
        // Without a benchmark, the CUDA candidate is rejected, a diagnostic records it, and CPU is
        // chosen as the fallback.
        assertEquals(SttInferenceBackend.CPU to SttBackendSelectionSource.FALLBACK, before.selectedInferenceBackend to before.backendSelectionSource)
        assertTrue(events.any { it is SttDiagnosticEvent.BackendCandidateRejected && it.backend == SttInferenceBackend.CUDA })
        // TestEngine approves any benchmark, so CUDA gains an approved result.
        assertTrue(orchestrator.benchmarkSelectedModel(wav("b.wav", 0.2).path, SttInferenceBackend.CUDA).getOrThrow().approved)
        orchestrator.refreshCatalog()
        val after = orchestrator.state.value.models.first { it.id == "gpu" }
        // After refreshing, the approved benchmark makes CUDA the selection with source BENCHMARK.
        assertEquals(SttInferenceBackend.CUDA to SttBackendSelectionSource.BENCHMARK, after.selectedInferenceBackend to after.backendSelectionSource)
    }

    @Test
    fun `the viability cache is read back as written, and stale or old-schema blocks expire`() = runBlocking {
        ready("fast")
        // Preparing one model leaves exactly one cache file.
        val file = File(dir, "viability").listFiles()!!.single()
        val written = file.readText().split('|')
        // Fields are pipe-separated: id, status, two empty fields, a timestamp taken as written,
        // schema 4 and an empty last field.
        assertEquals(listOf("fast", "ELIGIBLE", "", "", written[4], "4", ""), written)
        val reader = orchestrator()
        reader.refreshCatalog()
        // A second orchestrator reads the same file back into its preflight cache.
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, reader.state.value.preflightCache["fast"]?.status)

        // Overwrites the record with a BLOCKED entry of the given age and schema, refreshes, and
        // returns the status the catalog reports.
        fun statusWith(updatedAt: Long, schema: Int): SttModelEligibilityStatus = runBlocking {
            file.writeText("fast|BLOCKED|ABI_UNSUPPORTED|STRUCTURAL|$updatedAt|$schema|no ABI")
            reader.refreshCatalog()
            reader.state.value.models.first { it.id == "fast" }.eligibility.status
        }
        val now = System.currentTimeMillis()
        // A current schema-4 record is honoured, so the block applies.
        assertEquals(SttModelEligibilityStatus.BLOCKED, statusWith(now, 4))
        // A record 8 days old (691,200,000 ms) is ignored, so the model is eligible again.
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, statusWith(now - 8L * 24 * 3_600_000, 4))
        // A current record with schema 3 is ignored as well.
        assertEquals(SttModelEligibilityStatus.ELIGIBLE, statusWith(now, 3))
    }
}
