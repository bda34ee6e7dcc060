/*
 * Stand-in for sherpa-onnx's JNI library (libsherpa-onnx-jni). It is empty on purpose: the
 * sherpa-onnx Kotlin stand-in in stubs/ (com.k2fsa.sherpa.onnx) calls no native code, and this
 * library only lets the project's loader (ParakeetJvmPlatformFactory) find and load it from
 * java.library.path.
 */
