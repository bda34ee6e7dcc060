/*
 * End-to-end tests of the SpeechToText public API. Every runtime comes from one of two builders.
 * create makes FakeEngine the only engine with a two-attempt, zero-delay retry policy.
 * createBundled keeps the bundled engine, with all HTTP routed to a LoopbackMirror. Both keep
 * storage in the per-test temp directory and record the runtime in opened, so closeAll can close
 * it after each test. closeAll also clears the process-wide microphone WAV property and model
 * directory. Tests that watch the state flow wait with first under a 20-second timeout, not one
 * read of state.value.
 */
package io.github.telsaza.sst.api

import io.github.telsaza.sst.ExperimentalSpeechStreamingApi
import io.github.telsaza.sst.ListeningOptions
import io.github.telsaza.sst.ModelPreparationTiming
import io.github.telsaza.sst.ModelSelection
import io.github.telsaza.sst.SpeechBackendCapability
import io.github.telsaza.sst.PreparationRetryPolicy
import io.github.telsaza.sst.SpeechCatalogState
import io.github.telsaza.sst.SpeechDiagnosticEvent
import io.github.telsaza.sst.SpeechLifecycleState
import io.github.telsaza.sst.SpeechModelResolution
import io.github.telsaza.sst.SpeechModelResolutionReason
import io.github.telsaza.sst.SpeechPreflightCheckStatus
import io.github.telsaza.sst.SpeechPreflightStatus
import io.github.telsaza.sst.SpeechPreparationState
import io.github.telsaza.sst.SpeechRecordingState
import io.github.telsaza.sst.SpeechToText
import io.github.telsaza.sst.SpeechToTextErrorCode
import io.github.telsaza.sst.SpeechToTextException
import io.github.telsaza.sst.SpeechTranscriptionMode
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttFeedbackCue
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttInferenceBackend
import io.github.telsaza.sst.core.SttModelStorage
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform
import io.github.telsaza.sst.core.SttTranscriptionEvent
import io.github.telsaza.sst.core.SttTranscriptionResult
import io.github.telsaza.sst.speechEngineFactory
import io.github.telsaza.sst.stub.microphone.StubMicrophoneMixer
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalSpeechStreamingApi::class)
class SpeechToTextApiTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Every runtime built by create or createBundled, so closeAll can close it even when an
     * assertion fails midway.
     */
    private val opened = mutableListOf<SpeechToText>()
    /**
     * Used to show that text transforms run on results: "heard 1.0 s" becomes "HEARD 1.0 S".
     */
    private val upper = object : SttTextTransform { override fun apply(text: String) = text.uppercase() }
    /**
     * Lazy because dir is injected by JUnit after construction; the one-second WAV is written on
     * first use, inside that test's temp directory.
     */
    private val wav by lazy { writeWav(File(dir.toFile(), "one-second.wav"), 1.0) }

    /**
     * Points recordings, caches and models at subfolders of the temp directory; J16 inspects the
     * benchmarks folder.
     */
    private fun SpeechToText.Builder.inTempStorage() = storage {
        recordingDirectory = dir.resolve("recordings").toOkioPath()
        viabilityCacheDirectory = dir.resolve("viability").toOkioPath()
        backendBenchmarkCacheDirectory = dir.resolve("benchmarks").toOkioPath()
        modelDirectory = dir.resolve("models").toOkioPath()
    }

    /** A runtime whose only engine is [engine], registered the way a caller adds its own. */
    private fun create(engine: FakeEngine = FakeEngine(), more: SpeechToText.Builder.() -> Unit = {}) =
        SpeechToText.create {
            inTempStorage()
            // Two attempts with no wait: J6's engine that fails once succeeds on the retry, while
            // five failures exhaust both attempts.
            retryPolicy = PreparationRetryPolicy(maximumAttempts = 2, initialDelayMillis = 0, maximumDelayMillis = 0)
            // clear drops the bundled engine, so the factory's shared instance is the only engine
            // and its calls list shows everything it received.
            engines { clear(); add(speechEngineFactory("fake") { engine }) }
            more()
        }.also { opened += it }

    /** The runtime with only the bundled engine (whisper.cpp + Parakeet catalogs), its hub behind [mirror]. */
    private fun createBundled(mirror: LoopbackMirror) = SpeechToText.create {
        inTempStorage()
        // A single attempt, so the bundled checksum failure is reported after one download.
        retryPolicy = PreparationRetryPolicy(maximumAttempts = 1)
        // Sends catalog and download traffic to the mirror instead of the real hub.
        httpClient { mirror.client() }
    }.also { opened += it }

    @AfterEach
    fun closeAll() {
        opened.forEach { it.close() }
        // Both settings outlive a single runtime: the WAV property set by the listening tests, and
        // the directory given to SttModelStorage.useDirectory.
        System.clearProperty(StubMicrophoneMixer.WAV_PROPERTY)
        SttModelStorage.useDirectory(null)
    }

    @Test
    fun `J1 create applies builder options, rejects bad ones and closes engines made before a failing factory`() {
        // The padded " de " is trimmed to "de"; a blank language is rejected outright.
        val stt = create { preferredLanguage = " de "; capture { sampleRateHz = 16_000 } }
        assertEquals("de", stt.runtime.current.preferredLanguage)
        assertThrows<IllegalArgumentException> { create { preferredLanguage = "  " } }
        // A runtime with no engines is rejected at create.
        assertThrows<IllegalArgumentException> { SpeechToText.create { inTempStorage(); engines { clear() } } }
        val first = FakeEngine("a")
        // Factory "b" throws via error, so create fails with that IllegalStateException and its
        // message unchanged.
        val error = assertThrows<IllegalStateException> {
            SpeechToText.create {
                engines { clear(); add(speechEngineFactory("a") { first }); add(speechEngineFactory("b") { error("no engine b") }) }
            }
        }
        assertEquals("no engine b", error.message)
        // The engine already built by factory "a" is closed before the failure propagates, and
        // nothing else reaches it.
        assertEquals(listOf("close"), first.calls)
    }

    @Test
    fun `J2 state mirrors catalog, selection, preparation and capabilities`() = runBlocking {
        val stt = create()
        stt.models.prepare("fake-batch").value()
        // The setup phase is published before the model's runtime state, so wait for both.
        val state = withTimeout(20_000) {
            stt.state.first { it.preparation is SpeechPreparationState.Ready && it.selectedModel?.isInstalled == true }
        }
        // FakeEngine lists two models, hence Ready(2).
        assertEquals(SpeechCatalogState.Ready(2), state.catalog)
        assertEquals(SpeechPreparationState.Ready("fake-batch"), state.preparation)
        assertEquals(SpeechRecordingState.Idle, state.recording)
        assertTrue(state.capabilities.supportsLocalModels && state.capabilities.supportsRecording)
    }

    @Test
    fun `J3 preflight reports each check and blocks a selection no model meets`() = runBlocking {
        val report = create().preflight().value()
        // Checks are reported in this fixed order.
        assertEquals(listOf("platform.localModels", "catalog.models", "model.selection", "recording.capture"), report.checks.map { it.code })
        assertEquals(SpeechPreflightStatus.READY, report.status)
        // Neither fake model lists "fr" (batch has en and de, live only en), so the selection
        // check blocks and canTranscribe is false.
        val blocked = create { modelSelection = ModelSelection.ForLanguage("fr") }.preflight().value()
        assertEquals(SpeechPreflightStatus.BLOCKED, blocked.status)
        assertEquals(SpeechPreflightCheckStatus.BLOCKED, blocked.checks.single { it.code == "model.selection" }.status)
        assertFalse(blocked.canTranscribe)
    }

    @Test
    fun `J4 J15 J16 bundled engine lists models, engines and backends, and its preflight passes`() = runBlocking {
        LoopbackMirror().use { mirror ->
            val stt = createBundled(mirror)
            val models = stt.models.list().value()
            // The model ids are printed if the assertion fails.
            assertTrue(models.any { it.engineId == "whispercpp" } && models.size > 1, models.map { it.id }.toString())
            // Fresh temp storage, so nothing is installed, yet each model names at least one
            // backend.
            assertTrue(models.all { !it.isInstalled && it.backends.isNotEmpty() })
            assertEquals(1, models.count { it.isRecommended })
            val engines = stt.engines.list().value()
            // Every listed engine is bundled, and their model ids together match the catalog
            // exactly.
            assertTrue(engines.all { it.bundled } && engines.flatMap { it.modelIds }.toSet() == models.map { it.id }.toSet())
            val cpu = stt.backends.list(models.first().id).single { it.backend == SttInferenceBackend.CPU }
            assertTrue(cpu.available)
            // An unknown model gives an empty list, not a failure.
            assertEquals(emptyList<Any>(), stt.backends.list("no-such-model"))
            assertTrue(stt.preflight().value().canTranscribe)
            // Listing, backend queries and preflight made no request to the mirror.
            assertTrue(mirror.requests.isEmpty())
        }
    }

    @Test
    fun `J5 select by id and by selection policy, rejecting unknown ids and bad languages`() = runBlocking {
        val stt = create()
        // A blank id is treated like any unknown id.
        assertEquals(SpeechToTextErrorCode.UNKNOWN_MODEL, stt.selectModel("nope").failure.code)
        assertEquals(SpeechToTextErrorCode.UNKNOWN_MODEL, stt.selectModel(" ").failure.code)
        stt.selectModel("fake-live").value()
        assertEquals("fake-live", stt.state.value.selectedModelId)
        // Only fake-batch lists "de", so the policy resolves to it at prepare time.
        stt.models.select(ModelSelection.ForLanguage("de")).value()
        assertEquals("fake-batch", stt.prepare().value().id)
        // A malformed language is a configuration error carrying the resolution reason, unlike an
        // unsupported one.
        val bad = stt.models.select(ModelSelection.ForLanguage("!!")).failure
        assertEquals(SpeechToTextErrorCode.INVALID_CONFIGURATION, bad.code)
        assertEquals(SpeechModelResolutionReason.INVALID_LANGUAGE, bad.resolutionReason)
        // Budget 1,500 bytes: fake-batch (1,000) fits and fake-live (2,000) does not.
        stt.models.select(ModelSelection.Automatic(maximumDownloadBytes = 1_500)).value()
        assertEquals("fake-batch", stt.prepare().value().id)
        // Selecting with a 10-byte budget succeeds; the lack of any eligible model only shows when
        // prepare resolves it.
        stt.models.select(ModelSelection.Automatic(maximumDownloadBytes = 10)).value()
        assertEquals(SpeechToTextErrorCode.NO_ELIGIBLE_MODEL, stt.prepare().failure.code)
    }

    @Test
    fun `J6 prepare retries, shows progress in state and fails after the last attempt`() = runBlocking {
        // Attempt one holds at 50% until the gate opens, then fails; the retry succeeds.
        val engine = FakeEngine(failingPrepares = 1).apply { gate = CompletableDeferred() }
        val stt = create(engine)
        val prepared = async { stt.models.prepare("fake-live") }
        // Waits until the runtime shows the engine's 0.5 progress while the gate keeps it running.
        val running = withTimeout(20_000) { stt.state.first { (it.preparation as? SpeechPreparationState.Running)?.progress?.fraction == 0.5 } }
        assertEquals(500L, (running.preparation as SpeechPreparationState.Running).progress.bytesDownloaded)
        engine.gate!!.complete(Unit)
        val model = prepared.await().value()
        // One failed attempt plus one successful retry.
        assertEquals(listOf("prepare:fake-live", "prepare:fake-live"), engine.calls)
        assertTrue(model.runtime.isInstalled && model.selectedBackend == SttInferenceBackend.CPU, model.toString())
        // Five planned failures against two attempts: the error code is preparation failure and
        // the message keeps the engine's "mirror down".
        val failing = create(FakeEngine(failingPrepares = 5)).prepare().failure
        assertEquals(SpeechToTextErrorCode.MODEL_PREPARATION_FAILED, failing.code)
        assertTrue("mirror down" in failing.message, failing.message)
        // An exact selection of an unlisted id fails as an unknown model.
        assertEquals(SpeechToTextErrorCode.UNKNOWN_MODEL, create { modelSelection = ModelSelection.Exact("x") }.prepare().failure.code)
    }

    @Test
    fun `J6 bundled engine prepare against the loopback mirror ends in a checksum failure`() = runBlocking {
        LoopbackMirror().use { mirror ->
            val stt = createBundled(mirror)
            val whisper = stt.models.list().value().first { it.engineId == "whispercpp" }
            // The download comes from the mirror, whose body is not the pinned file, so the
            // SHA-256 check fails.
            val error = stt.models.prepare(whisper.id).failure
            assertEquals(SpeechToTextErrorCode.MODEL_PREPARATION_FAILED, error.code)
            assertTrue("SHA-256 mismatch" in error.message, error.message)
            // Proves the download really went through the mirror.
            assertTrue(mirror.requests.isNotEmpty())
            // A failed preparation leaves the runtime OPEN, with only the preparation state
            // Failed.
            assertTrue(withTimeout(20_000) { stt.state.first { it.preparation is SpeechPreparationState.Failed } }.lifecycle == SpeechLifecycleState.OPEN)
        }
    }

    @Test
    fun `J7 repair, unload and delete reach the engine, refusing other models`() = runBlocking {
        val engine = FakeEngine()
        val stt = create(engine)
        stt.models.prepare("fake-batch").value()
        // fake-live was never prepared, so unloading it is refused as INVALID_STATE.
        assertEquals(SpeechToTextErrorCode.INVALID_STATE, stt.models.unload("fake-live").failure.code)
        stt.models.unload("fake-batch").value()
        assertTrue(stt.models.repair("fake-batch").value().isInstalled)
        assertEquals(SpeechToTextErrorCode.UNKNOWN_MODEL, stt.models.delete("nope").failure.code)
        stt.models.delete("fake-batch").value()
        // distinct collapses the repeated prepare, leaving the order of the first calls.
        assertEquals(listOf("prepare:fake-batch", "unload:fake-batch", "delete:fake-batch"), engine.calls.distinct())
        assertEquals(2, engine.calls.count { it == "prepare:fake-batch" })
    }

    @Test
    fun `J8 resolve for a language and mode, with batch fallback, and list supported languages`() = runBlocking {
        val models = create().models
        // Only fake-batch lists "de".
        assertEquals("fake-batch", (models.resolve("de", SpeechTranscriptionMode.BATCH).value() as SpeechModelResolution.Resolved).model.id)
        // "en-US" resolves to the en-only streaming model.
        assertEquals("fake-live", (models.resolve("en-US", SpeechTranscriptionMode.LIVE).value() as SpeechModelResolution.Resolved).model.id)
        // No streaming model lists "de", so LIVE falls back to the batch model and names why.
        val fallback = models.resolve("de", SpeechTranscriptionMode.LIVE).value() as SpeechModelResolution.Fallback
        assertEquals("fake-batch" to SpeechModelResolutionReason.NO_STREAMING_MODEL_FOR_LANGUAGE, fallback.model.id to fallback.reason)
        // With fallback disabled, the same request is Unavailable with the same reason.
        assertEquals(
            SpeechModelResolution.Unavailable(SpeechModelResolutionReason.NO_STREAMING_MODEL_FOR_LANGUAGE),
            models.resolve("de", SpeechTranscriptionMode.LIVE, fallbackToBatch = false).value(),
        )
        // An unsupported language is a successful Unavailable, while the malformed "!!" below is a
        // failure.
        assertEquals(SpeechModelResolution.Unavailable(SpeechModelResolutionReason.LANGUAGE_NOT_SUPPORTED), models.resolve("fr", SpeechTranscriptionMode.BATCH).value())
        assertEquals(SpeechToTextErrorCode.INVALID_CONFIGURATION, models.resolve("!!", SpeechTranscriptionMode.BATCH).failure.code)
        // Batch covers every listed language, {en, de}; live covers only the streaming model's
        // {en}.
        assertEquals(setOf("en", "de"), models.supportedLanguages(SpeechTranscriptionMode.BATCH).value())
        assertEquals(setOf("en"), models.supportedLanguages(SpeechTranscriptionMode.LIVE).value())
    }

    @Test
    fun `J9 transcribe a WAV through the text transforms, rejecting other audio`() = runBlocking {
        val stt = create { runtime { textTransforms = listOf(upper) } }
        // 32,044 bytes give "heard 1.0 s", which the transform uppercases.
        assertEquals("HEARD 1.0 S", stt.transcribe(wav).value().text)
        assertEquals(SpeechToTextErrorCode.INVALID_AUDIO, stt.transcribe(" ").failure.code)
        val eightKhz = writeWav(File(dir.toFile(), "8k.wav"), 1.0, rate = 8_000)
        // FakeEngine.transcribe always succeeds, so this failure and the missing-file one come
        // from the runtime, not the engine.
        assertEquals(SpeechToTextErrorCode.TRANSCRIPTION_FAILED, stt.transcribe(eightKhz).failure.code)
        assertEquals(SpeechToTextErrorCode.TRANSCRIPTION_FAILED, stt.transcribe(File(dir.toFile(), "missing.wav").path).failure.code)
    }

    @Test
    fun `J10 streaming file transcription emits the engine events once a model is prepared`(): Unit = runBlocking {
        val stt = create()
        // The error surfaces when the flow is collected, not when it is created.
        val unprepared = assertThrows<SpeechToTextException> { stt.transcribeStreaming(wav).toList() }
        assertEquals(SpeechToTextErrorCode.MODEL_PREPARATION_FAILED, unprepared.error.code)
        stt.models.prepare("fake-live").value()
        val events = stt.transcribeStreaming(wav).toList()
        // Events arrive as FakeEngine emits them: one Partial, then Completed.
        assertEquals(SttTranscriptionEvent.Partial("heard"), events.first())
        assertEquals("heard 1.0 s", (events.last() as SttTranscriptionEvent.Completed).result.text)
        // A blank path throws at the call itself, since nothing collects the flow here.
        assertThrows<IllegalArgumentException> { stt.transcribeStreaming(" ") }
    }

    @Test
    fun `J11 J14 listen with the stand-in microphone, stop into a transcript for the sink, cancel, and play cues`() = runBlocking {
        // The microphone mixer reads its audio from the WAV named by this property.
        System.setProperty(StubMicrophoneMixer.WAV_PROPERTY, wav)
        val cues = mutableListOf<SttFeedbackCue>()
        val sunk = mutableListOf<String>()
        val stt = create { runtime { textTransforms = listOf(upper) } }
        stt.runtime.update {
            // Records cues and sink outputs so the test can check what listening delivered.
            it.feedbackPlayer = object : SttFeedbackPlayer { override suspend fun play(cue: SttFeedbackCue) { cues += cue } }
            it.outputSink = object : SttOutputSink { override suspend fun emit(result: SttTranscriptionResult) { sunk += result.text } }
        }.value()
        // Stopping before any start is an invalid state.
        assertEquals(SpeechToTextErrorCode.INVALID_STATE, stt.stopListening().failure.code)
        stt.selectModel("fake-batch").value()
        // Prepares the selected model while capture runs instead of before it.
        stt.startListening(ListeningOptions(ModelPreparationTiming.WHILE_CAPTURING)).value()
        // While listening, a second start and a runtime update are both refused as BUSY.
        assertEquals(SpeechToTextErrorCode.BUSY, stt.startListening().failure.code)
        assertEquals(SpeechToTextErrorCode.BUSY, stt.runtime.update { it.preferredLanguage = "de" }.failure.code)
        // Lets capture run about 1.5 s; the transcript is only checked to begin "HEARD 1." to
        // allow for timing.
        delay(1_500)
        val heard = stt.stopListening().value().text
        assertTrue(heard.startsWith("HEARD 1."), heard)
        // The sink received the transformed text exactly once.
        assertEquals(listOf(heard), sunk)
        assertEquals(SttFeedbackCue.RecordingStarted, cues.first())
        val state = withTimeout(20_000) { stt.state.first { it.lastResult != null } }
        assertEquals(heard, state.lastResult?.text)
        // The kept recording exceeds 32,000 bytes, the data size of writeWav's one-second file.
        assertTrue(File(state.lastRecording!!.absolutePath).length() > 32_000)
        stt.startListening().value()
        // Cancel discards the capture and the state returns to Idle.
        stt.cancelListening().value()
        assertEquals(SpeechRecordingState.Idle, withTimeout(20_000) { stt.state.first { it.recording == SpeechRecordingState.Idle }.recording })
    }

    @Test
    fun `J12 live listening streams partial events and ends with the transcript on stop`() = runBlocking {
        System.setProperty(StubMicrophoneMixer.WAV_PROPERTY, wav)
        val stt = create { modelSelection = ModelSelection.Exact("fake-live") }
        // Collected in parallel, so events are gathered while capture runs.
        val events = async { stt.startListeningStreaming().value().toList() }
        delay(1_000)
        val result = stt.stopListening().value()
        val received = withTimeout(20_000) { events.await() }
        assertTrue(received.any { it is SttTranscriptionEvent.Partial }, received.toString())
        // The final Completed event carries the same result that stopListening returned.
        assertEquals(result, (received.last() as SttTranscriptionEvent.Completed).result)
        // A batch-only model cannot stream while listening, reported as RECORDING_FAILED.
        val batchOnly = create { modelSelection = ModelSelection.Exact("fake-batch") }.startListeningStreaming().failure
        assertEquals(SpeechToTextErrorCode.RECORDING_FAILED, batchOnly.code)
    }

    @Test
    fun `J13 input devices list, select one, back to the system default`() = runBlocking {
        val stt = create()
        val devices = stt.input.refresh().value()
        // The system default comes first, then the mixer.
        assertEquals(listOf("default", StubMicrophoneMixer.NAME), devices.map { it.id })
        stt.input.select(StubMicrophoneMixer.NAME).value()
        assertEquals(StubMicrophoneMixer.NAME, withTimeout(20_000) { stt.state.first { it.input.selectedDeviceId == StubMicrophoneMixer.NAME } }.input.selectedDeviceId)
        // A mixer name that is not listed is refused.
        assertEquals(SpeechToTextErrorCode.INPUT_DEVICE_UNAVAILABLE, stt.input.select("no such mixer").failure.code)
        stt.input.useSystemDefault().value()
        assertEquals("default", withTimeout(20_000) { stt.state.first { it.input.selectedDeviceId == "default" } }.input.selectedDeviceId)
    }

    @Test
    fun `J14 runtime update replaces the configuration only when valid, and its VAD ends silent listening`() = runBlocking {
        val stt = create()
        val vad = SttVadConfig(silenceTimeoutMs = 300, minRecordingMs = 300)
        // Trimmed like the builder's language, and stored together with the VAD config.
        val updated = stt.runtime.update { it.preferredLanguage = " de "; it.vad = vad }.value()
        assertEquals("de" to vad, updated.preferredLanguage to updated.vad)
        assertEquals(updated, stt.runtime.current)
        // The invalid update fails and leaves the previous configuration in place.
        assertEquals(SpeechToTextErrorCode.INVALID_CONFIGURATION, stt.runtime.update { it.preferredLanguage = "!!" }.failure.code)
        assertEquals(updated, stt.runtime.current)
        // FakeEngine echoes its language hint, showing that the updated preferred language reaches
        // the engine.
        assertEquals("de", stt.transcribe(wav).value().detectedLanguage)
        // Listening is never stopped here, so only the 300 ms VAD settings can end it and yield a
        // result.
        stt.startListening().value()
        val stopped = withTimeout(20_000) { stt.state.first { it.lastResult != null && it.recording == SpeechRecordingState.Idle } }
        assertEquals("de", stopped.lastResult?.detectedLanguage)
    }

    @Test
    fun `J15 registered engines are listed, and registry misuse or a foreign model fails`() = runBlocking {
        val engines = create().engines.list().value()
        // create cleared the bundled engine, so only the registered one is listed, and it is not
        // bundled.
        assertEquals(listOf("fake"), engines.map { it.id })
        assertFalse(engines.single().bundled)
        val factory = speechEngineFactory("fake") { FakeEngine() }
        // Adding a second factory with the existing id "fake" is rejected.
        assertThrows<IllegalArgumentException> { create { engines { add(factory) } } }
        // Replacing an id that is not registered is rejected, as is a replacement whose factory id
        // differs.
        assertThrows<IllegalArgumentException> { create { engines { replace("other", factory) } } }
        assertThrows<IllegalArgumentException> { create { engines { replace("fake", speechEngineFactory("other") { FakeEngine() }) } } }
        // "bundled" was already cleared by create, so removing it is rejected.
        assertThrows<IllegalArgumentException> { create { engines { remove("bundled") } } }
        val replaced = FakeEngine()
        // The replacing factory's instance is the one that receives prepare.
        create { engines { replace("fake", speechEngineFactory("fake") { replaced }) } }.models.prepare("fake-batch").value()
        assertEquals("prepare:fake-batch", replaced.calls.first())
        // This engine's models carry owner "someone-else" instead of its id "fake", so listing
        // fails as ENGINE_UNAVAILABLE.
        assertEquals(SpeechToTextErrorCode.ENGINE_UNAVAILABLE, create(FakeEngine(owner = "someone-else")).models.list().failure.code)
    }

    @Test
    fun `J16 backends of a model and a benchmark of the prepared model`() = runBlocking {
        val stt = create()
        // A blank audio path is rejected before any model is needed.
        assertEquals(SpeechToTextErrorCode.INVALID_AUDIO, stt.backends.benchmark(" ").failure.code)
        stt.prepare().value()
        // fake-batch reports only CPU, available and enabled by default.
        assertEquals(listOf(SpeechBackendCapability(SttInferenceBackend.CPU, available = true, defaultEnabled = true)), stt.backends.list("fake-batch"))
        val result = stt.backends.benchmark(wav, SttInferenceBackend.CPU).value()
        // The 12 ms and approval come straight from FakeEngine.benchmark.
        assertEquals(12L to true, result.latencyMs to result.approved)
        // The result is written under the temp benchmarks folder set in inTempStorage.
        assertTrue(dir.resolve("benchmarks").toFile().walk().any { it.isFile }, "benchmark stored")
    }

    @Test
    fun `J17 diagnostic events tell of eligibility checks and the selected backend`() = runBlocking {
        val stt = create()
        // Both collectors start before prepare so they don't miss its events; the delay gives them
        // time to begin.
        val evaluated = async { stt.diagnostics.events.filterIsInstance<SpeechDiagnosticEvent.EligibilityEvaluated>().take(2).toList() }
        val selected = async { stt.diagnostics.events.filterIsInstance<SpeechDiagnosticEvent.BackendSelected>().first() }
        delay(100)
        stt.models.prepare("fake-batch").value()
        // Both listed models were checked for eligibility, not only the one prepared.
        assertEquals(setOf("fake-batch", "fake-live"), withTimeout(20_000) { evaluated.await() }.map { it.modelId }.toSet())
        assertEquals("fake-batch" to SttInferenceBackend.CPU, withTimeout(20_000) { selected.await() }.let { it.modelId to it.backend })
    }

    @Test
    fun `J18 close ends the runtime, and later calls fail with CLOSED`() = runBlocking {
        val engine = FakeEngine()
        val stt = create(engine)
        stt.prepare().value()
        // A second close does not throw.
        stt.close()
        stt.close()
        assertEquals(SpeechLifecycleState.CLOSED, stt.state.value.lifecycle)
        assertTrue("close" in engine.calls)
        // Each call after close fails with CLOSED instead of reaching the engine.
        for (outcome in listOf(stt.prepare(), stt.models.list(), stt.transcribe(wav), stt.startListening(), stt.preflight())) {
            assertEquals(SpeechToTextErrorCode.CLOSED, outcome.failure.code)
        }
        // The streaming call reports CLOSED by throwing when collected.
        assertEquals(SpeechToTextErrorCode.CLOSED, assertThrows<SpeechToTextException> { stt.transcribeStreaming(wav).toList() }.error.code)
    }
}
