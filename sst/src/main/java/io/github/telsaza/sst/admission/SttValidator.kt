/*
 * Single-stage check; as a fun interface, a lambda can implement it.
 */
package io.github.telsaza.sst.admission

fun interface SttValidator {
    suspend fun validate(context: SttValidationContext): SttValidationResult
}
