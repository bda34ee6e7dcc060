/*
 * Names the groups a model can be placed in, from recommended down to unavailable.
 */
package io.github.telsaza.sst.admission

enum class SttModelSection {
    RECOMMENDED,
    COMPATIBLE,
    RISKY,
    BLOCKED,
    UNAVAILABLE
}
