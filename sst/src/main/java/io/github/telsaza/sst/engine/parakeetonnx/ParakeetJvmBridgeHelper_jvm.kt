/*
 * Supplies the JVM implementation behind the ParakeetOnnxRuntimeBridge interface type.
 */
package io.github.telsaza.sst.engine.parakeetonnx

fun createParakeetJvmBridge(): ParakeetOnnxRuntimeBridge = JvmParakeetOnnxRuntimeBridge()
