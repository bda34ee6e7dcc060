/*
 * Holds retry settings for preparation and validates them at construction. Any consumer can rely
 * on at least one attempt, a non-negative first delay, a finite multiplier of at least one, and a
 * cap no lower than the first delay.
 */
package io.github.telsaza.sst

data class PreparationRetryPolicy(
    val maximumAttempts: Int = 2,
    val initialDelayMillis: Long = 500,
    val backoffMultiplier: Double = 2.0,
    val maximumDelayMillis: Long = 30_000,
) {
    init {
        require(maximumAttempts >= 1) { "maximumAttempts must be at least one" }
        require(initialDelayMillis >= 0) { "initialDelayMillis must not be negative" }
        require(backoffMultiplier >= 1.0 && backoffMultiplier.isFinite()) {
            "backoffMultiplier must be finite and at least one"
        }
        // Since initialDelayMillis is already non-negative, the cap is too; equal values such as
        // 500 and 500 are accepted.
        require(maximumDelayMillis >= initialDelayMillis) {
            "maximumDelayMillis must be at least initialDelayMillis"
        }
    }
}
