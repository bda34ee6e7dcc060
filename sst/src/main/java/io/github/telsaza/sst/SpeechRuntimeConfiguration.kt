/*
 * Holds the immutable runtime settings for speech-to-text: the language hint, audio preprocessing,
 * VAD tuning, ordered text transforms, dictation profile, output sink and feedback player. Every
 * field has a default, so `SpeechRuntimeConfiguration()` is a valid, empty configuration.
 */
package io.github.telsaza.sst

import io.github.telsaza.sst.audio.capture.SttAudioProcessingConfig
import io.github.telsaza.sst.audio.capture.SttVadConfig
import io.github.telsaza.sst.core.SttDictationProfile
import io.github.telsaza.sst.core.SttFeedbackPlayer
import io.github.telsaza.sst.core.SttOutputSink
import io.github.telsaza.sst.core.SttTextTransform

/**
 * Public-facing runtime configuration.
 *
 * @property preferredLanguage Language hint, or `null` when none is set. Must be non-blank when set.
 * @property audioProcessing Audio preprocessing configuration.
 * @property vad Voice Activity Detection tuning, or `null` when not configured.
 * @property textTransforms Ordered post-transcription transforms.
 * @property activeProfile Active dictation profile, when available.
 * @property outputSink Destination receiving text output, or `null` when no sink is configured.
 * @property feedbackPlayer Audio feedback player, or `null` when not configured.
 */
data class SpeechRuntimeConfiguration(
    val preferredLanguage: String? = null,
    val audioProcessing: SttAudioProcessingConfig = SttAudioProcessingConfig(),
    val vad: SttVadConfig? = null,
    val textTransforms: List<SttTextTransform> = emptyList(),
    val activeProfile: SttDictationProfile? = null,
    val outputSink: SttOutputSink? = null,
    val feedbackPlayer: SttFeedbackPlayer? = null,
) {
    /**
     * This runs on every construction, `copy()` included, so no instance can ever hold a blank
     * language hint.
     */
    init {
        // `null` means no hint. A blank or whitespace-only string throws IllegalArgumentException.
        // The builder trims the hint before constructing, so "  en " becomes "en", while "   "
        // becomes "" and still fails here.
        require(preferredLanguage == null || preferredLanguage.isNotBlank()) {
            "preferredLanguage must be null or non-blank"
        }
    }
}
