/*
 * Carries an engine's identity, readiness, optional reason and model ids, and rejects malformed
 * values as soon as it is constructed.
 */
package io.github.telsaza.sst

/**
 * Descriptor for a speech engine implementation.
 *
 * Descriptors can describe an engine before that engine is fully usable; its
 * state is given by [readiness].
 */
public data class SpeechEngineDescriptor(
    val id: String,
    val displayName: String,
    val readiness: SpeechEngineReadiness,
    val readinessReason: String? = null,
    val modelIds: List<String> = emptyList(),
    val bundled: Boolean = true,
) {
    /**
     * Throws IllegalArgumentException for a blank id or displayName, or a blank or repeated model
     * id; for example, modelIds of a, a gives a distinct size of 1 against a list size of 2.
     */
    init {
        require(id.isNotBlank()) { "Speech engine descriptor id must not be blank" }
        require(displayName.isNotBlank()) { "Speech engine descriptor displayName must not be blank" }
        require(modelIds.all { it.isNotBlank() }) { "modelIds must not contain blank values" }
        require(modelIds.distinct().size == modelIds.size) { "modelIds must not contain duplicates" }
    }
}
