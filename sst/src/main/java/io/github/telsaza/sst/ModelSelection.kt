/*
 * Offers three ways to choose a model: a fixed id, a language with mode and risk options, or an
 * automatic choice with an optional engine preference and download cap. Each variant checks its
 * own fields when it is built.
 */
package io.github.telsaza.sst

public sealed interface ModelSelection {
    public data class Exact(val modelId: String) : ModelSelection {
        init {
            require(modelId.isNotBlank()) { "modelId must not be blank" }
        }
    }

    public data class ForLanguage(
        val language: String,
        val mode: SpeechTranscriptionMode = SpeechTranscriptionMode.BATCH,
        val allowRiskyModels: Boolean = false,
        val fallbackToBatch: Boolean = true,
        val maximumDownloadBytes: Long? = null,
    ) : ModelSelection

    public data class Automatic(
        val preferredEngineId: String? = null,
        val maximumDownloadBytes: Long? = null,
        val allowRiskyModels: Boolean = false,
    ) : ModelSelection {
        init {
            require(preferredEngineId == null || preferredEngineId.isNotBlank()) {
                "preferredEngineId must be null or non-blank"
            }
            // A cap here must be positive, so zero or a negative value throws. ForLanguage sets no
            // such check on its own cap.
            require(maximumDownloadBytes == null || maximumDownloadBytes > 0L) {
                "maximumDownloadBytes must be greater than zero"
            }
        }
    }
}
