/*
 * Typed vehicle details and the display date stored as a MIL report's metadata, with every field
 * nullable.
 */
package com.sybedor.miravik.reports.model.mil.firebase

data class MilMetaData(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean? = null,
    val make: String? = null,
    val model: String? = null,
    val odometer: Double? = null,
    val vin: String? = null,
    val year: Long? = null
)
