/*
 * Sorts eligibility reasons by how long they last; a SttModelEligibilityReason counts as TRANSIENT
 * unless it is marked STRUCTURAL.
 */
package io.github.telsaza.sst.admission

enum class SttEligibilityDurability {
    /**
     * A runtime observation that may change between attempts, such as memory pressure or storage
     * availability.
     */
    TRANSIENT,

    /**
     * A durable compatibility fact, such as an unsupported ABI or a descriptor that cannot be
     * activated.
     */
    STRUCTURAL,
}
