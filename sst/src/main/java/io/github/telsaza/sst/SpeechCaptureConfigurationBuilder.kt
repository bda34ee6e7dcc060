/*
 * Mutable builder seeded from a given configuration, or from the default one when none is passed.
 */
package io.github.telsaza.sst

class SpeechCaptureConfigurationBuilder(
    source: SpeechCaptureConfiguration = SpeechCaptureConfiguration(),
) {
    var sampleRateHz: Int = source.sampleRateHz
    var channels: Int = source.channels
    var bitsPerSample: Int = source.bitsPerSample
    var preferInMemoryPcm: Boolean = source.preferInMemoryPcm

    /**
     * Validation happens only here, through the configuration's init block, so sampleRateHz =
     * 4_000 is accepted on the field but throws at this call.
     */
    fun build(): SpeechCaptureConfiguration = SpeechCaptureConfiguration(
        sampleRateHz = sampleRateHz,
        channels = channels,
        bitsPerSample = bitsPerSample,
        preferInMemoryPcm = preferInMemoryPcm,
    )
}
