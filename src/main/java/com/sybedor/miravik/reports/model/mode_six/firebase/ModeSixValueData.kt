/*
 * Payload of the value section; the builder maps only modesixinfo, one row each.
 */
package com.sybedor.miravik.reports.model.mode_six.firebase

data class ModeSixValueData(
    val date: String? = null,
    val modesixinfo: List<ModeSixInfo>? = null,
    val odometer: String? = null,
    val vehicleinfo: String? = null,
    val templateName: String? = null,
)
