/*
 * Bundles the model descriptor and device profile that validators read.
 */
package io.github.telsaza.sst.admission

import io.github.telsaza.sst.core.SttModelDescriptor

data class SttValidationContext(
    val descriptor: SttModelDescriptor,
    val deviceProfile: SttDeviceCapabilityProfile
)
