package io.github.telsaza.sst

import io.github.telsaza.sst.audio.capture.SttAudioProcessingConfig
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform

/**
 * Mutable builder for [SpeechRuntimeConfiguration].
 *
 * The builder mirrors [SpeechRuntimeConfiguration] field by field.
 *
 * @constructor Creates a builder initialized from [source].
 * @param source Configuration that supplies the initial field values.
 */
class SpeechRuntimeConfigurationBuilder(
    source: SpeechRuntimeConfiguration = SpeechRuntimeConfiguration(),
) {
    /** Language hint, or `null` when none is set. */
    var preferredLanguage: String? = source.preferredLanguage

    /** Audio preprocessing configuration. */
    var audioProcessing: SttAudioProcessingConfig = source.audioProcessing

    /** Voice Activity Detection tuning. */
    var vad: SttVadConfig? = source.vad

    /** Ordered post-transcription transforms. */
    var textTransforms: List<SttTextTransform> = source.textTransforms

    /** Active dictation profile, when configured. */
    var activeProfile: SttDictationProfile? = source.activeProfile

    /** Destination receiving text output, when configured. */
    var outputSink: SttOutputSink? = source.outputSink

    /** Audio feedback player, when configured. */
    var feedbackPlayer: SttFeedbackPlayer? = source.feedbackPlayer

    /** Builds an immutable snapshot of the current builder state. */
    fun build(): SpeechRuntimeConfiguration = SpeechRuntimeConfiguration(
        preferredLanguage = preferredLanguage?.trim(),
        audioProcessing = audioProcessing,
        vad = vad,
        textTransforms = textTransforms.toList(),
        activeProfile = activeProfile,
        outputSink = outputSink,
        feedbackPlayer = feedbackPlayer,
    )
}
