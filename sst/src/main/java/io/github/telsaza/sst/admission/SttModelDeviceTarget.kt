/*
 * The deployment form a model package targets; UNIVERSAL means no form restriction, while UNKNOWN
 * means the descriptor cannot tell.
 */
package io.github.telsaza.sst.admission

enum class SttModelDeviceTarget {
    /**
     * The package targets mobile deployment.
     */
    MOBILE,

    /**
     * The package targets desktop deployment.
     */
    DESKTOP,

    /**
     * The package is not restricted to a specific desktop or mobile product form.
     */
    UNIVERSAL,

    /**
     * The descriptor does not provide enough information.
     */
    UNKNOWN,
}
