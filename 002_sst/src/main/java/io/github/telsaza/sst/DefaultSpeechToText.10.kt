/*
 * Implements SpeechToText over one MutableStateFlow, which is exposed read-only as state and
 * written by both SpeechModelManager and the failure helper. A ModelSelection becomes one of the
 * orchestrator's model options in one of three ways: by language through resolveCurrent, by exact
 * id, or automatically. Automatic choice uses SttRecommendationPolicy when a preferred language is
 * configured, and a filtered, sorted ranking otherwise.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.admission.SttEngineReadiness
import io.github.telsaza.sst.admission.SttModelEligibilityStatus
import io.github.telsaza.sst.admission.SttModelRuntimeState
import io.github.telsaza.sst.admission.SttModelSection
import io.github.telsaza.sst.admission.SttRecommendationPolicy
import io.github.telsaza.sst.core.SttExecutionMode
import io.github.telsaza.sst.orchestrator.SttModelOption
import io.github.telsaza.sst.orchestrator.SttOrchestrator
import io.github.telsaza.sst.orchestrator.toRecommendationCandidate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DefaultSpeechToText private constructor(
    private val orchestrator: SttOrchestrator,
    fileAudio: SttFileAudioInputAdapter?,
    liveAudio: SttLiveAudioInputAdapter?,
) : SpeechToText {

    /**
     * Starts with an empty but available catalog and no installed models, so collectors get a
     * state before anything loads.
     */
    private val mutableState = MutableStateFlow(
        SpeechToTextState(
            catalog = CatalogState.Available(emptyList()),
            installed = emptyList(),
        )
    )

    /**
     * Volatile, so a configuration replaced on another thread is seen by chooseModel and recommend
     * without further locking.
     */
    @Volatile
    private var runtimeConfiguration: SpeechRuntimeConfiguration = SpeechRuntimeConfiguration()

    override val state: StateFlow<SpeechToTextState> = mutableState.asStateFlow()

    /**
     * The manager shares mutableState and receives emit, rethrow and failure as callbacks, so its
     * errors reach the same state slices as this class's.
     */
    private val models = SpeechModelManager(orchestrator, mutableState, ::emit, ::rethrow, ::failure)

    /**
     * The result is always an element of models, matched by id, or null when nothing qualifies.
     */
    private fun chooseModel(models: List<SttModelOption>, selection: ModelSelection): SttModelOption? {
        return when (selection) {
            is ModelSelection.ForLanguage -> when (val resolved = resolveCurrent(models, selection)) {
                is SpeechModelResolution.Resolved -> models.firstOrNull {
                    it.id == resolved.model.id
                }

                is SpeechModelResolution.Fallback -> models.firstOrNull {
                    it.id == resolved.model.id
                }

                is SpeechModelResolution.Unavailable -> null
            }

            is ModelSelection.Exact -> models.firstOrNull { it.id == selection.modelId }
            is ModelSelection.Automatic -> {
                // This path skips the readiness, blocked and risky filters used below;
                // allowRiskyModels reaches the policy only as allowExperimentalEngines.
                if (runtimeConfiguration.preferredLanguage != null) {
                    val effectiveModels = models.filter {
                        // An unknown download size counts as Long.MAX_VALUE, so any limit drops
                        // it: with a 500 MB limit, a model with null expected bytes is excluded.
                        selection.maximumDownloadBytes == null ||
                            (it.requirement.expectedDownloadBytes ?: Long.MAX_VALUE) <= selection.maximumDownloadBytes
                    }
                    val best = recommend(selection, effectiveModels)
                    // With no preferred engine, or no recommendation at all, the overall best
                    // stands.
                    if (selection.preferredEngineId == null || best == null) return best
                    return effectiveModels
                        .filter {
                            // Candidates must share best's eligibility status, so preferring an
                            // engine never lowers eligibility; if the policy picks none, best is
                            // returned.
                            it.engineId == selection.preferredEngineId &&
                                it.eligibility.status == best.eligibility.status &&
                                // Unless the best model streams, only non-streaming
                                // models of the preferred engine are considered.
                                (best.executionMode == SttExecutionMode.STREAMING ||
                                    it.executionMode != SttExecutionMode.STREAMING)
                        }
                        .let { recommend(selection, it) }
                        ?: best
                }
                // Keeps ready or experimental engines that aren't blocked, and drops risky ones
                // unless allowed. Boolean keys sort false first, so the order is preferred engine,
                // then the recommended section, then a ready runtime, then the smaller download,
                // with id breaking ties. Example: two recommended, ready models of the preferred
                // engine at 40 MB and 75 MB, and the 40 MB one wins.
                models.asSequence()
                    .filter {
                        it.engineReadiness == SttEngineReadiness.READY ||
                            it.engineReadiness == SttEngineReadiness.EXPERIMENTAL
                    }
                    .filterNot { it.eligibility.status == SttModelEligibilityStatus.BLOCKED }
                    .filter {
                        selection.allowRiskyModels ||
                            it.eligibility.status == SttModelEligibilityStatus.ELIGIBLE
                    }
                    .filter {
                        selection.maximumDownloadBytes == null ||
                            (it.requirement.expectedDownloadBytes ?: Long.MAX_VALUE) <= selection.maximumDownloadBytes
                    }
                    .sortedWith(
                        compareBy<SttModelOption>(
                            { selection.preferredEngineId != null && it.engineId != selection.preferredEngineId },
                            { it.recommendation.section != SttModelSection.RECOMMENDED },
                            { it.runtimeState.state != SttModelRuntimeState.READY },
                            { it.requirement.expectedDownloadBytes ?: Long.MAX_VALUE },
                            { it.id },
                        )
                    )
                    .firstOrNull()
            }
        }
    }

    private fun failure(
        code: SpeechToTextErrorCode,
        message: String,
        cause: Throwable? = null,
        recovery: String? = null,
    ): SpeechOutcome.Failure {
        // A cause's message, when present, replaces the given message.
        val error = SpeechToTextError(code, cause?.message ?: message, cause, recovery)
        mutableState.update {
            // Recording and transcription codes set recordingState, model codes set
            // preparationState for the current selectedModelId, and other codes leave state
            // unchanged but are still returned.
            when (code) {
                SpeechToTextErrorCode.RECORDING_FAILED,
                SpeechToTextErrorCode.RECORDING_UNAVAILABLE,
                SpeechToTextErrorCode.TRANSCRIPTION_FAILED,
                SpeechToTextErrorCode.INVALID_AUDIO,
                -> it.copy(recordingState = SpeechRecordingState.Failed(error))

                SpeechToTextErrorCode.MODEL_PREPARATION_FAILED,
                SpeechToTextErrorCode.MODEL_ACTIVATION_FAILED,
                SpeechToTextErrorCode.MODEL_DOWNLOAD_FAILED,
                SpeechToTextErrorCode.MODEL_INTEGRITY_FAILED,
                -> it.copy(
                    preparationState = SpeechPreparationState.Failed(it.selectedModelId, error),
                )

                else -> it
            }
        }
        return SpeechOutcome.Failure(error)
    }

    /**
     * Unlike failure, this leaves state untouched.
     */
    private fun closedFailure(): SpeechOutcome.Failure =
        SpeechOutcome.Failure(
            SpeechToTextError(
                code = SpeechToTextErrorCode.CLOSED,
                message = "SpeechToText has already been closed.",
            )
        )

    /**
     * Precondition: selection must be Automatic, or the cast throws ClassCastException;
     * chooseModel only calls it from that branch.
     */
    private fun recommend(selection: ModelSelection, options: List<SttModelOption>): SttModelOption? {
        val selected = SttRecommendationPolicy.recommendedModelId(
            candidates = options.map { it.toRecommendationCandidate() },
            preferredLanguage = runtimeConfiguration.preferredLanguage,
            deviceProfile = orchestrator.state.value.deviceProfile,
            allowExperimentalEngines = (selection as ModelSelection.Automatic).allowRiskyModels,
            requireFirstClass = true,
        )
        // Maps the chosen id back to an option, so a null or unknown id gives null.
        return options.firstOrNull { it.id == selected }
    }

    /**
     * The Nothing return type lets the manager use this callback where an expression is expected.
     */
    private fun rethrow(throwable: Throwable): Nothing {
        throw throwable
    }
}
