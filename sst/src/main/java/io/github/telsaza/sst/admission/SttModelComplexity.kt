/*
 * Model size tiers from TINY to LARGE, with UNKNOWN when no tier applies.
 */
package io.github.telsaza.sst.admission

enum class SttModelComplexity {
    TINY,
    BASE,
    MEDIUM,
    LARGE,
    UNKNOWN,
}
