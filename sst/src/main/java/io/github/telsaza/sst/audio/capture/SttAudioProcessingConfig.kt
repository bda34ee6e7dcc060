package io.github.telsaza.sst.audio.capture

/**
 * Optional microphone-capture enhancements. Defaults are all disabled - an app opts
 * into processing explicitly.
 *
 * @property autoGain Apply automatic gain control.
 * @property silenceRemoval Skip recording silent gaps.
 * @property dynamicNormalization Continuously adjust output gain toward a resting sound target.
 */
public data class SttAudioProcessingConfig(
    val autoGain: Boolean = false,
    val silenceRemoval: Boolean = false,
    val dynamicNormalization: Boolean = false,
)
