/*
 * Two-valued choice of preparation mode: SAFE or FORCE.
 */
package io.github.telsaza.sst.admission

enum class SttPreparationMode {
    SAFE,

    FORCE,
}
