/*
 * Each onFrame call turns one RMS reading into dB, records it in an arrival-order history and a
 * sorted history, and eases a noise floor toward the sorted copy's percentile entry. That floor
 * sets both the smoothstep gate and the mapping range. Their product is targetLevel, which
 * displayLevel then chases using the elapsed frame time. reset clears all of this state back to
 * first-frame behaviour.
 */
package io.github.telsaza.sst.audio.capture

import kotlin.collections.ArrayDeque
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

/**
 * Turns raw microphone RMS frames into a smooth, gated `[0, 1]` level for
 * the voice-reactive UI. Pure and platform-free.
 *
 * **The relative model.** Rather than asking "is this frame loud?", we ask
 * "is this frame loud *for this microphone in this environment*?":
 *  - Each frame's RMS is converted to dB (clamped to a floor so log10 is
 *    never `-inf`).
 *  - A trailing window of recent dB values is kept sorted, and the entry at
 *    [Config.percentileIndex] serves as the running noise floor. A low
 *    percentile (not the min) is used so a transient low-energy blip cannot
 *    drag the floor too low — and falls are faster than risings (default 8 %
 *    downward vs. 0.5 % upward per frame).
 *  - A smooth [0, 1] gate opens [Config.gateOpenDb] above the floor and
 *    saturates [Config.gateFullDb] above. The gate is asymmetric (fast
 *    attack, slower release) so quiet frames after speech tail off smoothly
 *    without chattering.
 *  - Above the gate, the controlled region (floor + gateOpenDb → + mapRangeDb)
 *    is mapped through a power curve (`displayPower < 1`) so moderate speech
 *    produces moderate motion and only loud speech reaches the peak.
 *  - The displayed level itself is asymmetric-smoothed in linear space
 *    (attack time constant 30 ms, release 130 ms by default) so the UI never
 *    twitches.
 */
internal class SttVoiceLevelProcessor(
    private val cfg: Config = Config(),
) {

    /**
     * Tunable coefficients. Defaults assume frames of roughly 16 ms.
     */
    data class Config(
        val minValidRms: Float = 0.002f,
        val dbFloorClamp: Float = -80f,
        val floorWindow: Int = 100,
        val percentileIndex: Int = 10,
        val floorFallRate: Float = 0.08f,
        val floorRiseRate: Float = 0.005f,
        val gateOpenDb: Float = 6f,
        val gateFullDb: Float = 12f,
        val gateAttack: Float = 0.60f,
        val gateRelease: Float = 0.12f,
        val mapRangeDb: Float = 42f,
        val displayPower: Float = 0.7f,
        val attackMs: Float = 30f,
        val releaseMs: Float = 130f,
    )

    /**
     * Holds the same values as sortedFloorHistory in arrival order. It tells which value is
     * oldest, so an equal entry can be dropped from the sorted list once floorWindow is exceeded.
     */
    private val floorHistory = ArrayDeque<Float>()
    // Sorted snapshot of recent floor samples for O(1) percentile query.
    // Maintained insertion-sort-style each frame (the window is small + bounded).
    private val sortedFloorHistory = ArrayList<Float>(cfg.floorWindow.coerceAtLeast(0) + 1)

    /**
     * NaN means no frame yet, so the first frame seeds the floor directly instead of easing toward
     * it.
     */
    private var noiseFloorDb: Float = Float.NaN

    /** Current smoothed gate gain in `[0, 1]`. */
    var gateGain: Float = 0f
        private set

    /** Latest gated, mapped target in `[0, 1]`. Exposed for tests / observability. */
    var targetLevel: Float = 0f
        private set

    /** Latest smoothed display level in `[0, 1]`. */
    var displayLevel: Float = 0f
        private set

    /** Current running noise floor in dBFS. [Float.NaN] before the first frame. */
    val noiseFloorDbfs: Float get() = noiseFloorDb

    /** Reset to pristine state. */
    fun reset() {
        floorHistory.clear()
        sortedFloorHistory.clear()
        noiseFloorDb = Float.NaN
        gateGain = 0f
        targetLevel = 0f
        displayLevel = 0f
    }

    /**
     * Ingest one frame's RMS (linear scale, `> 0` typically `0.001..0.5`) and
     * advance the smoothers.
     *
     * @param frameMs elapsed wall-clock milliseconds since the previous call.
     *   Pass `0f` to keep the displayed level where it is.
     */
    fun onFrame(rms: Float, frameMs: Float = 16f) {
        val safeRms = if (rms.isFinite()) rms else 0f
        // Example: rms 0.01 gives -40 dB, while rms 0.001 falls below minValidRms and maps
        // straight to -80 dB, so zero never reaches log10.
        val valueDb = if (safeRms < cfg.minValidRms) {
            cfg.dbFloorClamp
        } else {
            (20f * log10(safeRms)).coerceIn(cfg.dbFloorClamp, 0f)
        }

        floorHistory.addLast(valueDb)
        sortedFloorHistory.insertSorted(valueDb)
        if (floorHistory.size > cfg.floorWindow) {
            val removed = floorHistory.removeFirst()
            sortedFloorHistory.removeSorted(removed)
        }

        // Sorted ArrayList gives O(1) percentile lookup; remove+insert stay
        // O(N) but the floor window is bounded by [Config.floorWindow].
        val percentileIdx = cfg.percentileIndex.coerceAtMost(sortedFloorHistory.size - 1)
        // Until more than percentileIndex frames have arrived, the index is capped at the last
        // entry, so the early candidate is the loudest value seen so far.
        val candidateFloor = sortedFloorHistory[percentileIdx]

        noiseFloorDb = if (noiseFloorDb.isNaN()) {
            valueDb
        } else {
            // Example with a floor of -60 dB: a candidate of -50 moves it to -59.95 (rate 0.005),
            // while a candidate of -70 moves it to -60.8 (rate 0.08).
            val rate = if (candidateFloor < noiseFloorDb) cfg.floorFallRate else cfg.floorRiseRate
            noiseFloorDb + (candidateFloor - noiseFloorDb) * rate
        }

        // Uses the floor just updated by this frame. With a floor of -60 the gate spans -54 to -48
        // dB; a -51 dB frame gives rawGate 0.5, and attack 0.6 lifts gateGain from 0 to 0.3.
        val gateBottom = noiseFloorDb + cfg.gateOpenDb
        val gateTop = noiseFloorDb + cfg.gateFullDb
        val rawGate = smoothstep(gateBottom, gateTop, valueDb)
        val gateRate = if (rawGate > gateGain) cfg.gateAttack else cfg.gateRelease
        gateGain += (rawGate - gateGain) * gateRate
        gateGain = gateGain.coerceIn(0f, 1f)

        // mapFloor equals gateBottom, so mapping starts where the gate begins to open. Example:
        // with a floor of -60, a -30 dB frame maps to 24/42 ≈ 0.571, which the 0.7 power curves to
        // about 0.676.
        val mapFloor = noiseFloorDb + cfg.gateOpenDb
        val mapped = ((valueDb - mapFloor) / cfg.mapRangeDb).coerceIn(0f, 1f)
        val curved = mapped.pow(cfg.displayPower)

        targetLevel = curved * gateGain

        // The coefficient 1 - exp(-frameMs/τ) ties smoothing to elapsed time rather than call
        // count: 16 ms gives about 0.41 on attack (30 ms) and 0.12 on release (130 ms), and
        // frameMs 0 gives 0.
        val coeff = if (targetLevel > displayLevel) {
            1f - exp(-frameMs / cfg.attackMs)
        } else {
            1f - exp(-frameMs / cfg.releaseMs)
        }
        displayLevel = (displayLevel + (targetLevel - displayLevel) * coeff).coerceIn(0f, 1f)
    }
}
