/*
 * Defines one suspending hook that hands a feedback cue to platform audio playback.
 */
package io.github.telsaza.sst.core

/**
 * Platform hook for playing short SFX cues.
 *
 * Implementations can be backed by platform audio APIs (Android MediaPlayer/
 * SoundPool, iOS AVAudioPlayer, desktop clip playback, etc.).
 */
interface SttFeedbackPlayer {
    /**
     * Being suspend, it must be called from a coroutine or another suspend function.
     */
    suspend fun play(cue: SttFeedbackCue)
}
