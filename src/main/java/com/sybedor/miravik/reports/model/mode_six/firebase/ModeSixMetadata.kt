/*
 * Vehicle and date metadata of a raw Mode Six report, with every field nullable and defaulting to
 * null.
 */
package com.sybedor.miravik.reports.model.mode_six.firebase

data class ModeSixMetadata(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean? = null,
    val make: String? = null,
    val model: String? = null,
    val odometer: Long? = null,
    val vin: String? = null,
    val year: Long? = null,
)
