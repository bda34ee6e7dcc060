package io.github.telsaza.sst

/** Observable lifecycle phase for one model runtime. */
public enum class SpeechModelRuntimeState {
    /** No runtime has been materialized. */
    NOT_DOWNLOADED,

    /** Model files are being downloaded or prepared. */
    DOWNLOADING,

    /** Downloaded or installed files are being verified. */
    VERIFYING,

    /** The runtime is being loaded into the engine. */
    ACTIVATING,

    /** The runtime is present and installed. */
    READY,

    /** The last preparation, verification, or activation attempt failed. */
    FAILED,
}
