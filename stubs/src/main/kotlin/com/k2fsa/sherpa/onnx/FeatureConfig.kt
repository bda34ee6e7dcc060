/*
 * Stand-in for sherpa-onnx's Kotlin FeatureConfig (com.k2fsa.sherpa.onnx), not served for the JVM:
 * the feature settings the Parakeet bridge sets; the plain stand-in recognizers do not use them.
 */
package com.k2fsa.sherpa.onnx

class FeatureConfig {
    var sampleRate: Int = 16_000
    var featureDim: Int = 80
    var dither: Float = 0.0f
}
