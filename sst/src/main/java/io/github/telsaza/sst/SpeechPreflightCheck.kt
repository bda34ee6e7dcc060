/*
 * One named readiness result. Construction throws when the code or message is blank, while the
 * recovery hint may stay null.
 */
package io.github.telsaza.sst

/** One readiness observation with an optional recovery hint. */
public data class SpeechPreflightCheck(
    val code: String,
    val status: SpeechPreflightCheckStatus,
    val message: String,
    val recovery: String? = null,
) {
    init {
        require(code.isNotBlank()) { "Speech preflight check code must not be blank" }
        require(message.isNotBlank()) { "Speech preflight check message must not be blank" }
    }
}
