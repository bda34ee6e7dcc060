/*
 * Lists when model preparation may run: before capture starts or while capture is running.
 */
package io.github.telsaza.sst

public enum class ModelPreparationTiming {
    BEFORE_CAPTURE,
    WHILE_CAPTURING,
}
